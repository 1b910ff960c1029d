/*
 * Keeps an ordered list of tracks, a current index and an optional shuffled play order of indexes,
 * which next() and previous() walk instead of the rows themselves. PlaylistExpander fills a new
 * Playlist from parallel string arrays and replaces each "podcast" row with the enclosures of an
 * RSS feed fetched over HTTP. PlaylistFile writes a playlist as JSON to the app's private files
 * and reads it back. Both helpers expose a volatile run state and a cancel flag that other threads
 * can read or set. The running work checks the flag between tracks, parser events, read chunks and
 * JSON items, then stops and yields null.
 */
package com.fennorex.chilatalilbriki;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a play state and repeat and shuffle modes.
 * Instances are built by {@link PlaylistExpander} or read back by {@link PlaylistFile}.
 */
public class Playlist {

    /**
     * ONE_TRACK holds the current track only when next() gets TRACK_ENDED, so a MANUAL next still
     * moves on; ALL_TRACKS wraps around in both next() and previous().
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum PlaylistSource { AUTOMATIC }

    public String id, name, description, author, genre, language, version, folder;
    public long timestamp;
    public PlaylistSource source;
    /**
     * Not written by toJson, so a playlist read back from a file always starts Stopped.
     */
    public AudioService.PlayState state = AudioService.PlayState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    /**
     * The rows in list order; currentIndex and every entry of order are indexes into this list.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range value into -1.
     */
    private int currentIndex = -1;
    /** The play order while shuffled: indexes into items; null until one is drawn. */
    private List<Integer> order;

    /**
     * Instances come only from the nested PlaylistExpander.build and PlaylistFile.fromJson.
     */
    private Playlist() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list clears the current track (-1). Another row while shuffled draws the
     * play order again from that row, so Next plays every other track once.
     */
    public void setCurrentIndex(int i) {
        // Picking the row that is already current, or an invalid row, is not a move, so the drawn
        // order survives.
        boolean moved = isValidIndex(i) && i != currentIndex;
        currentIndex = isValidIndex(i) ? i : -1;
        // With no order drawn yet there is nothing to redraw; playOrder draws one lazily on first
        // use.
        if (moved && order != null && shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Walks the play order: the list's order, or the shuffled one while shuffle is on. */
    public boolean next(AdvanceReason reason) {
        // Also guards walk.get(0), which would throw on an empty play order.
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> walk = playOrder();
        // -1 when there is no current track; Next then starts at the head of the play order.
        int at = walk.indexOf(currentIndex);
        if (at < 0) {
            currentIndex = walk.get(0);
            return true;
        }
        // A track that ends under ONE_TRACK keeps its index and true tells the caller to play it
        // again.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (at + 1 < walk.size()) {
            currentIndex = walk.get(at + 1);
            return true;
        }
        // With 3 rows in list order and current 2, at + 1 = 3 is past the end: ALL_TRACKS returns
        // to 0, any other mode returns false and leaves 2 current.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = walk.get(0);
            return true;
        }
        return false;
    }

    /**
     * With no current track this returns false, unlike next(), which would start at the head.
     */
    public boolean previous() {
        List<Integer> walk = playOrder();
        int at = walk.indexOf(currentIndex);
        if (at > 0) {
            currentIndex = walk.get(at - 1);
            return true;
        }
        // The head of the play order wraps to its tail, e.g. index 2 of 3 rows in list order.
        if (at == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = walk.get(walk.size() - 1);
            return true;
        }
        return false;
    }

    /**
     * Draws a new random play order that starts at the current track; the list keeps its order, so
     * the rows and their indexes stay as they are.
     */
    public void shuffle() {
        // Before the swap each entry equals its position, so swapping positions 0 and currentIndex
        // puts the current track first: with 5 rows and current 3, [0,1,2,3,4] becomes
        // [3,1,2,0,4].
        List<Integer> drawn = listOrder();
        int first = isValidIndex(currentIndex) ? 1 : 0;
        if (first > 0) {
            Collections.swap(drawn, 0, currentIndex);
        }
        // Only the rows after the current track are shuffled; with no current track all of them
        // are.
        Collections.shuffle(drawn.subList(first, drawn.size()), new Random());
        // A draw that goes on in the list's order is no shuffle: its last two tracks change places.
        int n = drawn.size();
        // Needs at least two shuffled places. With 2 rows and a current track, swapping the last
        // two would move the current track off the front. With 1 row and none current, it would
        // swap position -1.
        boolean inListOrder = n - first > 1;
        for (int i = 0; inListOrder && i < n; i++) {
            // Checks that each place holds the row after the one before it, wrapping modulo n:
            // with n = 5, [3,4,0,1,2] matches and becomes [3,4,0,2,1].
            inListOrder = drawn.get(i) == (drawn.get(0) + i) % n;
        }
        if (inListOrder) {
            Collections.swap(drawn, n - 2, n - 1);
        }
        // The previous draw is dropped, so positions in the old order mean nothing afterwards.
        order = drawn;
    }

    /** The list's indexes in play order; a shuffled playlist without a drawn order draws one. */
    private List<Integer> playOrder() {
        // A drawn order is kept while shuffle is off, and turning shuffle back on reuses it.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null) {
                shuffle();
            }
            return order;
        }
        return listOrder();
    }

    /**
     * A new list on each call, so shuffle may reorder it without touching any shared state.
     */
    private List<Integer> listOrder() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        return indexes;
    }

    /**
     * Matches on id alone, and two playlists with null ids match each other.
     */
    public boolean matches(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * Identity only, unlike matches(), which compares ids.
     */
    public boolean isSameAs(Object o) {
        return o == this;
    }

    /** True when both play the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Calling playOrder may draw a shuffle for either playlist as a side effect.
        if (other == null || other.size() != size()) {
            return false;
        }
        List<Integer> mine = playOrder(), theirs = other.playOrder();
        for (int i = 0; i < items.size(); i++) {
            // getUri gives "" for a missing or null uri, so two tracks without a uri count as
            // equal.
            String a = getUri(mine.get(i));
            if (!a.equals(other.getUri(theirs.get(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first row for which AudioItem.sameAs is true, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).sameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null uri, or a uri on no row, gives -1; duplicate uris give the first row.
     */
    public int indexOf(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public boolean isCurrent(int i) {
        return isValidIndex(i) && i == currentIndex;
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item == null || item.uri == null ? "" : item.uri;
    }

    /** True when one of the track types is "podcast", i.e. the playlist has feeds to expand. */
    public static boolean isExpandable(Context c, int typesId, int filesId) {
        Resources res = c.getResources();
        String[] types = res.getStringArray(typesId);
        String[] files = res.getStringArray(filesId);
        // Only rows present in both arrays count; a type without a matching file entry is ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("podcast".equalsIgnoreCase(types[i].trim())) {
                return true;
            }
        }
        return false;
    }

    public static void checkState() {
        // Throws when called from any thread other than the main one.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    /**
     * Case is ignored; any other value, including "" and "podcast", plays as FILE.
     */
    private static PlayerType typeOf(String type) {
        if ("asset".equalsIgnoreCase(type)) {
            return PlayerType.ASSET;
        }
        if ("stream".equalsIgnoreCase(type)) {
            return PlayerType.STREAM;
        }
        return PlayerType.FILE;
    }

    /**
     * Builds a playlist from parallel track arrays; "podcast" tracks are RSS 2.0 feeds that are
     * fetched and replaced by their enclosures.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until build() starts, RUNNING while it works, and DONE afterwards, even when it
         * returns null or throws.
         */
        private static final int PENDING = 0, RUNNING = 1, DONE = 2;
        private static final int TIMEOUT_MS = 15000;

        public String id, name, description, author, genre, language, version;
        public long timestamp;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String activityClassName;

        /**
         * files alone sets the track count; the other arrays may be null or shorter, and at()
         * fills the gaps with "".
         */
        private String[] files = new String[0], titles, descriptions, types;
        /**
         * Volatile, because isRunning() and cancel() are called from threads other than the one
         * running build().
         */
        private volatile int runState = PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            // The app name is the default playlist name; id, and so the folder, stay null.
            name = context.getString(R.string.app_name);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context c, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = c.getResources();
            return withTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are held as given, not copied; a null files array means no tracks.
            this.files = files != null ? files : new String[0];
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** Returns null when cancelled or when a feed cannot be fetched or parsed. */
        public Playlist build() {
            runState = RUNNING;
            try {
                Playlist p = new Playlist();
                p.id = id;
                p.folder = id;
                p.name = name;
                p.description = description;
                p.author = author;
                p.genre = genre;
                p.language = language;
                p.version = version;
                // A timestamp of 0 means unset, so the build time is used.
                p.timestamp = timestamp != 0 ? timestamp : System.currentTimeMillis();
                p.source = source;
                if (shuffleMode != null) {
                    p.shuffleMode = shuffleMode;
                }
                if (repeatMode != null) {
                    p.repeatMode = repeatMode;
                }
                for (int i = 0; i < files.length; i++) {
                    // Checked before each track; a feed being fetched also checks it between
                    // parser events.
                    if (cancelled) {
                        return null;
                    }
                    String type = at(types, i).trim();
                    if ("podcast".equalsIgnoreCase(type)) {
                        List<AudioItem> feed = fetchFeed(files[i]);
                        // One feed that cannot be fetched or parsed fails the whole playlist, with
                        // no partial result.
                        if (feed == null) {
                            return null;
                        }
                        p.items.addAll(feed);
                    } else {
                        p.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), typeOf(type)));
                    }
                }
                // A cancel that arrives after the last track still gives null.
                return cancelled ? null : p;
            } finally {
                runState = DONE;
            }
        }

        public boolean isPending() {
            return runState == PENDING;
        }

        public boolean isRunning() {
            return runState == RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        private static String at(String[] a, int i) {
            // "" for a null array, an index past its end or a null entry.
            return a != null && i < a.length && a[i] != null ? a[i] : "";
        }

        private List<AudioItem> fetchFeed(String feedUrl) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(feedUrl).openConnection();
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                int code = conn.getResponseCode();
                // Any status outside 2xx, including an unfollowed redirect, counts as a failed
                // feed.
                if (code < 200 || code >= 300) {
                    return null;
                }
                InputStream in = conn.getInputStream();
                try {
                    return parseFeed(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                return null;
            } catch (XmlPullParserException e) {
                return null;
            } catch (RuntimeException e) {
                // Covers, for example, a url whose connection is not an HttpURLConnection, where
                // the cast throws ClassCastException.
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        /** Every RSS item with an enclosure url becomes a FILE item; null when cancelled. */
        private List<AudioItem> parseFeed(InputStream in) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the pull parser detect the encoding from the stream or its XML
            // declaration.
            parser.setInput(in, null);
            List<AudioItem> result = new ArrayList<AudioItem>();
            // -1 outside an item, otherwise the depth of the open <item> tag; only its direct
            // children are read.
            int itemDepth = -1;
            String title = null, desc = null, url = null;
            for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                if (cancelled) {
                    return null;
                }
                // RSS 2.0 elements have no namespace; namespaced extensions (itunes:title...) are skipped.
                boolean rss = "".equals(parser.getNamespace()) || parser.getNamespace() == null;
                if (ev == XmlPullParser.START_TAG && rss) {
                    String tag = parser.getName();
                    // An <item> nested inside an open item does not restart it. The fields are
                    // reset so values do not carry over from the previous item.
                    if (itemDepth < 0 && "item".equals(tag)) {
                        itemDepth = parser.getDepth();
                        title = desc = url = null;
                    } else if (itemDepth >= 0 && parser.getDepth() == itemDepth + 1) {
                        if ("title".equals(tag)) {
                            // nextText() leaves the parser on the closing title tag, so the loop's
                            // next() continues after it.
                            title = parser.nextText().trim();
                        } else if ("description".equals(tag)) {
                            desc = parser.nextText().trim();
                        } else if ("enclosure".equals(tag)) {
                            // With several enclosures in one item, the last url wins.
                            url = parser.getAttributeValue(null, "url");
                        }
                    }
                } else if (ev == XmlPullParser.END_TAG && rss && itemDepth >= 0 && parser.getDepth() == itemDepth
                        && "item".equals(parser.getName())) {
                    // Items with no enclosure url, or only a blank one, are dropped.
                    if (url != null && url.trim().length() > 0) {
                        result.add(new AudioItem(url.trim(), title != null ? title : "", desc != null ? desc : "", PlayerType.FILE));
                    }
                    itemDepth = -1;
                }
            }
            // An empty list is not a failure: build() adds nothing for that feed and goes on.
            return result;
        }
    }

    /**
     * A playlist stored as JSON in the app's private files.
     */
    public static class PlaylistFile {
        public enum CancelMode { NONE, CANCELLED }

        private static final int PENDING = 0, RUNNING = 1, DONE = 2;

        /**
         * Set from another thread; load() checks it between read chunks and fromJson checks it
         * between items.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        public long timestamp;

        /**
         * Null until the constructor supplies it or load() parses one. A cancelled load sets it to
         * null; a failed parse leaves it unchanged.
         */
        private Playlist playlist;
        private volatile int runState = PENDING;
        /**
         * Set only by JSON and enum-name errors; read errors propagate to the caller instead.
         */
        private volatile boolean failed;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist p) {
            playlist = p;
        }

        /** Reads and parses the file; stops early when cancelled. */
        public void load(Context c, String filename) throws IOException {
            runState = RUNNING;
            try {
                File file = c.getFileStreamPath(filename);
                // openFileInput throws FileNotFoundException when the file is missing. The finally
                // block still moves runState to DONE.
                Reader reader = new InputStreamReader(c.openFileInput(filename), "UTF-8");
                StringBuilder text = new StringBuilder();
                try {
                    char[] buf = new char[4096];
                    for (int n; (n = reader.read(buf)) != -1; ) {
                        if (isCancelled()) {
                            // A cancel during reading leaves playlist, timestamp and failed
                            // untouched.
                            return;
                        }
                        text.append(buf, 0, n);
                    }
                } finally {
                    reader.close();
                }
                timestamp = file.lastModified();
                if (isCancelled()) {
                    return;
                }
                try {
                    playlist = fromJson(new JSONObject(text.toString()));
                } catch (JSONException e) {
                    failed = true;
                } catch (IllegalArgumentException e) {
                    // Thrown by valueOf for an unknown enum name, e.g. "repeatMode":"SOMETIMES".
                    failed = true;
                }
            } finally {
                runState = DONE;
            }
        }

        public void save(Context c, String filename) throws IOException {
            runState = RUNNING;
            try {
                if (playlist == null) {
                    throw new IOException("No playlist to save");
                }
                byte[] data;
                try {
                    // The JSON is built before the file is opened, so a serializing error does not
                    // leave the existing file replaced by an empty one.
                    data = toJson(playlist).toString().getBytes("UTF-8");
                } catch (JSONException e) {
                    // Wrapped so callers handle one exception type for every save failure.
                    throw new IOException(e.getMessage());
                }
                OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } finally {
                runState = DONE;
            }
        }

        public Playlist readPlaylist(Context c) {
            // The context is not used; this returns whatever load() or the constructor left.
            return playlist;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isPending() {
            return runState == PENDING;
        }

        public boolean isRunning() {
            return runState == RUNNING;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            // org.json's put removes the key for a null value, so null fields are simply absent,
            // and str() reads them back as null.
            o.put("id", p.id);
            o.put("name", p.name);
            o.put("description", p.description);
            o.put("author", p.author);
            o.put("genre", p.genre);
            o.put("language", p.language);
            o.put("version", p.version);
            o.put("timestamp", p.timestamp);
            o.put("folder", p.folder);
            o.put("source", p.source == null ? null : p.source.name());
            o.put("repeatMode", p.repeatMode == null ? null : p.repeatMode.name());
            o.put("shuffleMode", p.shuffleMode == null ? null : p.shuffleMode.name());
            // The shuffle order is not stored, so a shuffled playlist draws a new order after
            // loading.
            o.put("currentIndex", p.currentIndex);
            JSONArray a = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject i = new JSONObject();
                i.put("uri", item.uri);
                i.put("title", item.title);
                i.put("description", item.description);
                i.put("artist", item.artist);
                i.put("album", item.album);
                i.put("year", item.year);
                i.put("type", item.type == null ? null : item.type.name());
                a.put(i);
            }
            o.put("items", a);
            return o;
        }

        private Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            p.id = str(o, "id");
            p.name = str(o, "name");
            p.description = str(o, "description");
            p.author = str(o, "author");
            p.genre = str(o, "genre");
            p.language = str(o, "language");
            p.version = str(o, "version");
            p.timestamp = o.optLong("timestamp", 0L);
            p.folder = str(o, "folder");
            String s = str(o, "source");
            // valueOf throws IllegalArgumentException on an unknown name, which load() records as
            // failed.
            p.source = s == null ? null : PlaylistSource.valueOf(s);
            s = str(o, "repeatMode");
            p.repeatMode = s == null ? RepeatMode.OFF : RepeatMode.valueOf(s);
            s = str(o, "shuffleMode");
            p.shuffleMode = s == null ? ShuffleMode.SEQUENTIAL : ShuffleMode.valueOf(s);
            // A missing items array throws JSONException, so the file counts as failed.
            JSONArray a = o.getJSONArray("items");
            for (int n = 0; n < a.length(); n++) {
                if (isCancelled()) {
                    // load() then stores null as the playlist, without marking it failed.
                    return null;
                }
                JSONObject i = a.getJSONObject(n);
                String type = str(i, "type");
                AudioItem item = new AudioItem(str(i, "uri"), str(i, "title"), str(i, "description"),
                        type == null ? PlayerType.FILE : PlayerType.valueOf(type));
                item.artist = str(i, "artist");
                item.album = str(i, "album");
                item.year = str(i, "year");
                p.items.add(item);
            }
            // Done after the rows are added so that isValidIndex can see them; a stored index past
            // the end becomes -1. No order is drawn yet, so nothing is shuffled here.
            p.setCurrentIndex(o.optInt("currentIndex", -1));
            return p;
        }

        private static String str(JSONObject o, String key) {
            // isNull is true for both a missing key and a JSON null; any other value comes back as
            // its string form.
            return o.isNull(key) ? null : o.optString(key);
        }
    }
}
