package com.solvovel.weymouthNT;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one podcast screen and the one it is at. Playlists are made by a PlaylistExpander, from the
 * screen's four track arrays, and are saved and read back by a PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * As a playlist's advanceType: how it moves on after a track ends (MANUAL: only when asked). As the
     * argument of next: what asked for the move (MANUAL: the user, AUTOMATIC: the end of a track).
     */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    private static final Random random = new Random();

    public final String id;
    public final String title;
    /**
     * The asset folder; an asset item's uri is relative to it when it is not empty.
     */
    public String folder;
    public AdvanceType advanceType;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * The screen that shows one track of this playlist, e.g. "com.solvovel.weymouthNT.Podcast7145_Episode".
     */
    public final String detailActivityClassName;
    /**
     * The simple name of that screen's class, e.g. "Podcast7145_Episode"; null without a detail screen.
     */
    public final String classNameFragment;
    /**
     * The player's state for this playlist, as the screens last saw it.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex;

    Playlist(String id, String title, String folder, String detailActivityClassName, AdvanceType advanceType,
             ShuffleMode shuffleMode, RepeatMode repeatMode, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = folder;
        this.detailActivityClassName = detailActivityClassName;
        this.classNameFragment = detailActivityClassName == null ? null
                : detailActivityClassName.substring(detailActivityClassName.lastIndexOf('.') + 1);
        this.advanceType = advanceType;
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
        this.items = new ArrayList<>(items);
        this.currentIndex = this.items.isEmpty() ? -1 : 0;
    }

    /**
     * Screens call this before they compare their playlist with the player's; there is nothing to prepare.
     */
    public static void prepare() {
    }

    /**
     * True when one of the entries of the track arrays is a feed, which a playlist manager has to expand.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Null for an index outside the playlist.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. At the end of a track (AUTOMATIC) ONE_TRACK stays on it; SHUFFLE picks another
     * track at random; past the last track ALL_TRACKS starts again at the first, otherwise the index stays and
     * false is returned.
     */
    public boolean next(AdvanceType how) {
        if (items.isEmpty()) {
            return false;
        }
        if (how == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            int index = random.nextInt(items.size() - 1);
            currentIndex = index >= currentIndex ? index + 1 : index;
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves to the track before; before the first one ALL_TRACKS goes to the last, otherwise the index stays
     * and false is returned.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * The same playlist (same id), whatever its tracks.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks in the same order.
     */
    public boolean isEqualTo(Object other) {
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (!isSamePlaylist(playlist) || playlist.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            String uri = items.get(i).uri;
            if (uri == null ? playlist.items.get(i).uri != null : !uri.equals(playlist.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist: the screens set the id, modes and detail screen (and add plain tracks from their
     * arrays), a playlist manager expands the four track arrays, fetching each podcast feed among them. The
     * array entries are "file, title, description, type", the type being an AudioItem.TrackType name.
     */
    public static class PlaylistExpander {
        private static final int CONNECT_TIMEOUT_MILLIS = 15000;
        private static final int READ_TIMEOUT_MILLIS = 30000;

        public String id;
        public String title;
        public AdvanceType advanceType = AdvanceType.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClassName;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the tracks of the four arrays. The screens use it for arrays without a feed, on the main thread.
         */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                              int typesRes) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds one item for each plain entry, and one for each episode of each feed entry. A feed that cannot be
         * fetched or parsed makes the whole expansion fail (build returns null). Cancel stops it between
         * entries and while a feed is read.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
                    if (type.isExpandable()) {
                        addFeedItems(files[i], titles[i]);
                    } else {
                        AudioItem item = new AudioItem();
                        item.uri = files[i];
                        item.title = titles[i];
                        item.description = descriptions[i];
                        item.type = type;
                        items.add(item);
                    }
                }
                state = cancelled ? PlaylistLoader.LoaderState.CANCELLED : PlaylistLoader.LoaderState.FINISHED;
            } catch (IOException | XmlPullParserException e) {
                if (cancelled) {
                    state = PlaylistLoader.LoaderState.CANCELLED;
                } else {
                    e.printStackTrace();
                    state = PlaylistLoader.LoaderState.FAILED;
                }
            }
            return this;
        }

        /**
         * The playlist, or null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            if (cancelled || state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            return new Playlist(id, title, null, detailActivityClassName, advanceType, shuffleMode, repeatMode,
                    items);
        }

        /**
         * Called from another thread than expand; a feed being read is disconnected.
         */
        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        private void addFeedItems(String feedUrl, String feedName) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection = c;
            try {
                c.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                c.setReadTimeout(READ_TIMEOUT_MILLIS);
                if (cancelled) {
                    return;
                }
                int code = c.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                try (InputStream in = c.getInputStream()) {
                    parseFeed(in, feedName);
                }
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        /**
         * Reads a podcast RSS feed: one item per &lt;item&gt; with an enclosure; the album is the feed's title.
         */
        private void parseFeed(InputStream in, String feedName) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            String channelTitle = null;
            AudioItem item = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("item".equals(name)) {
                        item = new AudioItem();
                        item.type = AudioItem.TrackType.REMOTE_FILE;
                    } else if (item == null) {
                        if ("title".equals(name) && channelTitle == null) {
                            channelTitle = parser.nextText().trim();
                        }
                    } else if ("title".equals(name)) {
                        item.title = parser.nextText().trim();
                    } else if ("description".equals(name)) {
                        item.description = parser.nextText().trim();
                    } else if ("pubDate".equals(name)) {
                        item.pubDate = parser.nextText().trim();
                    } else if ("itunes:author".equals(name)) {
                        item.artist = parser.nextText().trim();
                    } else if ("author".equals(name) && item.artist == null) {
                        item.artist = parser.nextText().trim();
                    } else if ("itunes:duration".equals(name)) {
                        item.duration = parseDuration(parser.nextText().trim());
                    } else if ("enclosure".equals(name)) {
                        item.uri = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                    if (item.uri != null) {
                        item.album = channelTitle != null ? channelTitle : feedName;
                        items.add(item);
                    }
                    item = null;
                }
                event = parser.next();
            }
        }

        /**
         * itunes:duration is "H:MM:SS", "M:SS" or seconds; 0 when it is none of these.
         */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Saves a playlist as JSON with the time it was saved, and reads it back, in a file of the app's files
     * folder. A cancel sets state to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED,
            FAILED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the loaded file was saved (System.currentTimeMillis), set by load.
         */
        public long savedTimeMillis;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; FileNotFoundException when there is none, IOException when it cannot be read or is
         * not a saved playlist.
         */
        public void load(Context context, String fileName) throws FileNotFoundException, IOException {
            state = LoaderState.RUNNING;
            try {
                String text;
                try (InputStream in = context.openFileInput(fileName)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED) {
                        bytes.write(buffer, 0, n);
                    }
                    text = bytes.toString("UTF-8");
                }
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                JSONObject root = new JSONObject(text);
                savedTimeMillis = root.getLong("savedTimeMillis");
                playlist = fromJson(root.getJSONObject("playlist"));
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a saved playlist: " + fileName, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FINISHED;
            }
        }

        /**
         * The playlist read by load.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist given to the constructor, with the current time as its saved time.
         */
        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject root = new JSONObject();
                root.put("savedTimeMillis", System.currentTimeMillis());
                root.put("playlist", toJson(playlist));
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(root.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist " + fileName, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            state = LoaderState.FINISHED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("detailActivityClassName", playlist.detailActivityClassName);
            json.put("advanceType", playlist.advanceType.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("type", item.type.name());
                o.put("pubDate", item.pubDate);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("duration", item.duration);
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.uri = optString(o, "uri");
                item.title = optString(o, "title");
                item.description = optString(o, "description");
                item.type = AudioItem.TrackType.valueOf(o.getString("type"));
                item.pubDate = optString(o, "pubDate");
                item.artist = optString(o, "artist");
                item.album = optString(o, "album");
                item.duration = o.optInt("duration");
                items.add(item);
            }
            Playlist playlist = new Playlist(optString(json, "id"), optString(json, "title"),
                    optString(json, "folder"), optString(json, "detailActivityClassName"),
                    AdvanceType.valueOf(json.getString("advanceType")),
                    ShuffleMode.valueOf(json.getString("shuffleMode")),
                    RepeatMode.valueOf(json.getString("repeatMode")), items);
            playlist.currentIndex = json.optInt("currentIndex", playlist.currentIndex);
            return playlist;
        }

        /**
         * A member left out by put (a null value) reads back as null.
         */
        private static String optString(JSONObject json, String name) throws JSONException {
            return json.isNull(name) ? null : json.getString(name);
        }
    }
}
