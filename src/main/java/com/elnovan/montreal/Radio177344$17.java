/*
 * Shows track info with only the item's title and description, blanking artist, album, year and
 * shoutcast. Unlike Radio177344$16, refreshTrackInfo runs before the fields are filled.
 */
package com.elnovan.montreal;

final class Radio177344$17 implements Runnable
{
	final Radio177344 radio;
	final AudioItem item;

	Radio177344$17(Radio177344 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.resetTrackState();
		radio.refreshTrackInfo();
		radio.trackTitle = this.item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = this.item.description;
		radio.updateTrackViews();
		radio.trackInfoShowing = true;
		radio.showDialog(2);
	}
}
