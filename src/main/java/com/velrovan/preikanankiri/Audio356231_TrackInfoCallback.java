/*
 * InfoCallback that turns a TrackInfo lookup for one AudioItem into the owner's track-info dialog:
 * the item supplies title and description, the result supplies artist, album and year, and the
 * shoutcast field is always cleared.
 */
package com.velrovan.preikanankiri;

final class Audio356231_TrackInfoCallback implements InfoCallback {
    final Audio356231 owner;
    final AudioItem item;

    Audio356231_TrackInfoCallback(Audio356231 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null result still shows dialog 2, with artist, album and year left blank.
        if (result != null) {
            this.owner.trackInfoArtist = result.artist;
            this.owner.trackInfoAlbum = result.album;
            this.owner.trackInfoYear = result.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoText();
        this.owner.showingTrackInfo = true;
        // Here prepareTrackInfoDialog runs after the text is refreshed and the flag is set, the
        // reverse of the runnable that shows the item alone.
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
