/*
 * Runnable that fills the owner's track-info fields from an AudioItem alone, with artist, album,
 * year and shoutcast set to empty strings, then flags the info as showing and opens dialog 2 in
 * place of dialog 3.
 */
package com.velrovan.preikanankiri;

final class Audio356231_ShowTrackInfoRunnable implements Runnable {
    final Audio356231 owner;
    final AudioItem item;

    @Override
    public final void run() {
        // Shows dialog 2 with only title and description set; unlike the metadata callback,
        // prepareTrackInfoDialog runs before the fields are filled.
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoText();
        // The flag is set before showDialog(2), so it is already true when the dialog opens.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

    Audio356231_ShowTrackInfoRunnable(Audio356231 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
