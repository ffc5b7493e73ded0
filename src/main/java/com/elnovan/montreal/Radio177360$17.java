/*
 * For one audio item, removes dialog 3 and shows dialog 2 filled only with the item's title and
 * description; the artist, album, year and shoutcast fields are cleared.
 */
package com.elnovan.montreal;

final class Radio177360$17 implements Runnable {

    final Radio177360 owner;
    final AudioItem item;

    Radio177360$17(Radio177360 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio177360.access$5200(owner);
        // Unlike Radio177360$16, this calls access$5400 before the fields are set rather than
        // after.
        Radio177360.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio177360.access$5000(owner);
        owner.showingTrackInfo = true;    	
        owner.showDialog(2);
    }
}
