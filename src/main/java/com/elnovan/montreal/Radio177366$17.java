/*
 * Runs on request to show track info for the item in val$a. It removes dialog 3, calls three
 * Radio177366 helpers, and fills the title and description from the item while blanking artist,
 * album, year and shoutcast. It then sets showingTrackInfo and shows dialog 2.
 */
package com.elnovan.montreal;

final class Radio177366$17 implements Runnable {
	final Radio177366 this$0;
	final AudioItem val$a;

	Radio177366$17(Radio177366 radio, AudioItem item) {
		this.this$0 = radio;
		this.val$a = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Radio177366.access$5200(this.this$0);
		Radio177366.access$5400(this.this$0);
		this.this$0.trackInfoTitle = this.val$a.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		Radio177366.access$5000(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
