package com.velrovan.preikanankiri;

/**
 * Listener for the result of the attempt to get the metadata of the
 * requested track.
 */
final class Audio356276_InfoCallback implements MetadataCallback {
   final Audio356276 owner;
	final AudioItem item;
	Audio356276_InfoCallback(Audio356276 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	} 
   /**
    * A null trackInfo still shows the dialog, with artist, album and year blank. Title and
    * description always come from the item.
    */
   @Override
   public final void onInfoLoaded(final TrackInfo trackInfo) {
      this.owner.removeDialog(3);
      this.owner.finishTrackInfoLookup();
      this.owner.trackInfoTitle = this.item.title;
      if (trackInfo != null) {
         this.owner.trackInfoArtist = trackInfo.artist;
         this.owner.trackInfoAlbum = trackInfo.album;
         this.owner.trackInfoYear = trackInfo.year;
      }
      else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      // The fields are applied before showingTrackInfo is set and the dialog is shown.
      this.owner.applyTrackInfo();
      this.owner.showingTrackInfo = true;
      this.owner.prepareTrackInfoDialog();
      this.owner.showDialog(2);
   }
}
