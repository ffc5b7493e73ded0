/*
 * Shows the track-info dialog for an item with only its title and description, leaving artist,
 * album, year and shoutcast empty.
 */
package com.elnovan.montreal;

final class Radio177355$17 implements Runnable
{
    final Radio177355 radio;
    final AudioItem item;

    Radio177355$17(Radio177355 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio177355.resetTrackInfoDialog(this.radio);
        // Unlike Radio177355$16, this prepares the dialog before filling and refreshing the
        // fields.
        Radio177355.prepareTrackInfoDialog(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio177355.refreshTrackInfoFields(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
