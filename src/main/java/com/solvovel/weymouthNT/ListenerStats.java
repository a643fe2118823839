package com.solvovel.weymouthNT;

/**
 * Listener counts of a Shoutcast server, as its status page (7.html) gives them.
 */
public class ListenerStats {

    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * 0 when the server has no source (offline), 1 when it is streaming.
     */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    ListenerStats(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The one "no stats" value; callers compare with it by identity.
     */
    public static ListenerStats empty() {
        return EMPTY;
    }

    /**
     * The title of the song being streamed; "" when there is none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
