/*
 * A TrackInfoCallback that copies artist, album and year from the result into the owner's
 * track-info fields, then shows dialog 2 after removing dialog 3. The title and description always
 * come from the captured item.
 */
package com.elnovan.montreal;

final class TrackInfoCallbackHandler implements TrackInfoCallback {

    TrackInfoCallbackHandler(
        final Radio177357 owner,
        final AudioItem i_item)
    {
        this.owner = owner;
        this.i_item = i_item;
    }
    

    @Override public final void onTrackInfo(final TrackInfo trackInfo) {
        
        owner.removeDialog(3);
        
        owner.resetTrackInfo();
        owner.trackInfoTitle = i_item.title;
        
        // A null result leaves artist, album and year as empty strings, and the dialog still
        // opens.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        
        // The shoutcast field is always cleared here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = i_item.description;
        
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true; 
        // The refresh comes after every field is set, just before the dialog is shown.
        owner.refreshTrackInfoDialog();
        owner.showDialog(2);
    }

    final Radio177357 owner;
    final AudioItem i_item;
}
