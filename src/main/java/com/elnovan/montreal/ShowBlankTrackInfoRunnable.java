/*
 * Fills the owner's track-info fields for an item that has no fetched details, then shows dialog
 * 2. Only the item's title and description are set, and the artist, album, year and shoutcast
 * fields are left empty. Dialog 3 is removed first.
 */
package com.elnovan.montreal;

final class ShowBlankTrackInfoRunnable
    implements Runnable {

    ShowBlankTrackInfoRunnable(
        final Radio177357 owner,
        final AudioItem i_item)
    {
        this.owner = owner;
        this.i_item = i_item;
    }
    

    @Override public final void run() {

        owner.removeDialog(3);

        owner.resetTrackInfo();
        // The dialog is refreshed before the fields below are filled, unlike
        // TrackInfoCallbackHandler, which refreshes after filling them.
        owner.refreshTrackInfoDialog();
                    
        owner.trackInfoTitle = i_item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = i_item.description;
        
        // The views are updated and showingTrackInfo is set before showDialog(2).
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true; 
        owner.showDialog(2);
    }

    final Radio177357 owner;
    final AudioItem i_item;
}
