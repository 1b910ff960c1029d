/*
 * A LinearLayout that takes an animation duration from its XML attributes and loads a fade
 * animation when it is built. It also holds a listener that hides the panel with GONE once an
 * animation it is attached to ends. The nested saved state carries one int through a Parcel,
 * reading and writing it after the superclass state.
 */
package com.fennorex.chilatalilbriki;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean hidden = false;

    private Animation fadeAnimation = null;
    /**
     * Setting GONE only in onAnimationEnd lets the animation play while the view is still laid
     * out; after that, GONE also gives up the panel's layout space.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) { }

        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) { }
    };

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // No default style attribute or resource is passed, so no widget-level default style adds
        // values here.
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);
        // 300 applies when the attribute is absent.
        duration = a.getInt(R.styleable.SlidingPanel_panelDuration, 300);
        // The styled attributes are recycled as soon as the one value has been read.
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        int value;

        /**
         * The parcel must be read in the order writeToParcel writes it, superclass state first and
         * then value.
         */
        private SavedState(Parcel in) {
            super(in);
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }

        /**
         * The Parcelable machinery uses CREATOR to rebuild saved instances.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
