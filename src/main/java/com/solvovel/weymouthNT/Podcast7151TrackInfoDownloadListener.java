/*
 * Passes the listener stats loaded for the captured item to the owner's handleListenerStats; a
 * failure only ever changes the owner's lastBadHtml field.
 */
package com.solvovel.weymouthNT;

final class Podcast7151TrackInfoDownloadListener implements Downloader.DownloadListener {

	Podcast7151TrackInfoDownloadListener(Podcast7151 outer, AudioItem item) {
		this.owner = outer;
		this.item = item;
	}

	@Override
	public final void onStats(ListenerStats stats) {
		owner.handleListenerStats(item, stats);
	} 

    @Override
    public final void onError(String url, int httpResponseCode) {
    	// Only codes -3 and -1 record the url in lastBadHtml; other codes are ignored.
    	if (httpResponseCode==-3 ||
    	    httpResponseCode==-1){
    		owner.lastBadHtml = url;
    	}
    }
    
    /**
     * Both are final, so every callback of this listener refers to the same owner and item.
     */
    private final Podcast7151 owner;
    private final AudioItem item;
}
