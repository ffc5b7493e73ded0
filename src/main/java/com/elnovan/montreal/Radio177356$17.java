/*
 * A Runnable that shows the track-info dialog for one item with no fetched details. It keeps only
 * the item's title and description, blanks artist, album, year and Shoutcast, and then refreshes
 * and shows dialog 2.
 */
package com.elnovan.montreal;

final class Radio177356$17 implements Runnable {
	final private Radio177356 radio;
	final private AudioItem item;
    Radio177356$17(Radio177356 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }
    @Override
	public final void run() {
	  	radio.removeDialog(3);
	  	radio.stopInfoProgress();
	  	radio.updateNowPlaying();
		// update the dialog and show it
	    radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
	  	radio.trackInfoShoutcast = "";
	  	radio.trackInfoDescription = item.description;
	  	radio.updateTrackInfoDialog();
	  	radio.trackInfoShowing = true;
		radio.showDialog(2);
    }
  }
