/*
 * Fills the Radio177353 owner's track-info fields from a finished lookup, leaving artist, album
 * and year empty when info is null, then notifies the owner and shows dialog 2 after removing
 * dialog 3.
 */
package com.elnovan.montreal;

final class Radio177353TrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Radio177353 owner;
	
	Radio177353TrackInfoCallback(Radio177353 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		
		// The previous requested orientation is kept before it is replaced by the current
		// orientation below.
		owner.returnFromTrackInfo = owner.getRequestedOrientation();
		
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.onTrackInfoUpdated();
		owner.showingTrackInfo = true;
		owner.setRequestedOrientation(owner.getCurrentOrientation());
		owner.showDialog(2);
	}
}
