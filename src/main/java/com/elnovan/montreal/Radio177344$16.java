/*
 * Fills the radio's track fields from a lookup result and then shows them. Title and description
 * always come from the item. Artist, album and year come from info, or become empty strings when
 * info is null.
 */
package com.elnovan.montreal;

final class Radio177344$16 implements TrackInfoCallback
{
	final Radio177344 radio;
	final AudioItem item;

	Radio177344$16(Radio177344 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		radio.resetTrackState();
		radio.trackTitle = this.item.title;
		if (info != null)
		{
			radio.trackArtist = info.artist;
			radio.trackAlbum = info.album;
			radio.trackYear = info.year;
		}
		else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}

		radio.trackShoutcast = "";
		radio.trackDescription = this.item.description;
		radio.updateTrackViews();
		radio.trackInfoShowing = true;
		radio.refreshTrackInfo();
		radio.showDialog(2);
	}
}
