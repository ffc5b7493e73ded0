/*
 * Runnable that shows dialog 2 with only the AudioItem's title and description, clearing artist,
 * album, year and shoutcast, after removing dialog 3.
 */
package com.elnovan.montreal;

final class TrackInfoFallback implements Runnable {
	final AudioItem item;
	final Radio177353 owner;
	
	TrackInfoFallback(Radio177353 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);

		// Unlike Radio177353TrackInfoCallback, the orientation is fixed here before the fields are
		// filled.
		owner.returnFromTrackInfo = owner.getRequestedOrientation();
		owner.setRequestedOrientation(owner.getCurrentOrientation());
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.onTrackInfoUpdated();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
