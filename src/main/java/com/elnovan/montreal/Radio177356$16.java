/*
 * Fills the radio's track-info fields for one item once details arrive, then shows dialog 2. Title
 * and description always come from the item. Artist, album and year come from the callback, or are
 * blanked when it passes null.
 */
package com.elnovan.montreal;

 final class Radio177356$16 implements TrackInfoCallback {
	
	final private Radio177356 radio;
	final private AudioItem item;
    Radio177356$16(Radio177356 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
	  	radio.removeDialog(3);
		radio.stopInfoProgress();
		// update the dialog and show it
	    radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
		    radio.trackInfoArtist = trackInfo.artist;
		    radio.trackInfoAlbum = trackInfo.album;
		    radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
	  	radio.trackInfoShoutcast = "";
	  	radio.trackInfoDescription = item.description;
	  	// Every field is set before this call, so the dialog is built from the new values.
	  	radio.updateTrackInfoDialog();
	  	radio.trackInfoShowing = true;
		radio.updateNowPlaying();
		radio.showDialog(2);
    }
  }
