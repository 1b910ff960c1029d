/*
 * An ImageView that tints its image with a color filter in SRC_IN mode, picking the color that
 * matches the view's current drawable state. The tint is read once from the XML attributes during
 * construction. It comes from a color-state-list resource when the attribute references one, or is
 * read as a plain color otherwise. It is applied again when the drawable state changes, but only
 * if the list is stateful.
 */
package com.fennorex.chilatalilbriki;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context c, AttributeSet attrs) {
        super(c, attrs);
        readStyle(c, attrs, 0);
    }

    public TintableImageView(Context c, AttributeSet attrs, int defStyleAttr) {
        super(c, attrs, defStyleAttr);
        readStyle(c, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // 0 is the result when no entry in the list matches the current state.
            int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    private void readStyle(Context c, AttributeSet attrs, int defStyle) {
        try {
            if (c == null) {
                return;
            }

            TintTypedArray a = TintTypedArray.obtainStyledAttributes(c, attrs, R.styleable.TintableImageView, defStyle, 0);
            // A nonzero id means the attribute references a resource, which AppCompatResources
            // resolves into a color state list.
            int tintId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
            if (tintId != 0) {
                tintList = AppCompatResources.getColorStateList(c, tintId);
            } else {
                // Otherwise the attribute is an inline color or is absent; if absent, tintList
                // stays null and no filter is set.
                tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
            }

            a.recycle();
            // Applying the tint here means the first draw is already tinted.
            applyTint();
        } catch (Resources.NotFoundException ignored) {
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A non-stateful list has one color for every state, so reapplying it would change
        // nothing.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
