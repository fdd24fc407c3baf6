package com.velrovan.preikanankiri;

/**
 * Shows the track info dialog with only the title and description of the
 * item, leaving the other track info fields empty.
 */
final class Audio356276_TrackInfoRunnable implements Runnable {
   final Audio356276 owner;
	final AudioItem item;
	Audio356276_TrackInfoRunnable(Audio356276 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.finishTrackInfoLookup();
      this.owner.prepareTrackInfoDialog();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist ="";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      // Only the title and description carry values; the other fields are cleared.
      this.owner.applyTrackInfo();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
