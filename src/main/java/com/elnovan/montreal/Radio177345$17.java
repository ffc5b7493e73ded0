package com.elnovan.montreal;

/**
 * Called if we can't figure the track info
 */
final class Radio177345$17 implements Runnable {
    final Radio177345 outer;
	final AudioItem item;

	Radio177345$17(Radio177345 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback that shows only the item's own title and description, with every stream-derived
		// field empty.
		outer.removeDialog(3);
		Radio177345.access$5200(outer);
        Radio177345.access$5400(outer);
        // show what we know about the current track without relying on stream info
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio177345.access$5000(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
