/*
 * Receives track info for one AudioItem and fills the owner's track-info fields. Title and
 * description always come from the item, while a null info leaves artist, album and year empty. It
 * then shows dialog 2.
 */
package com.velrovan.preikanankiri;

final class InfoLoadCallback implements InfoCallback {
	InfoLoadCallback(Audio356244 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		// Runs before the assignments below, so they are not cleared by the reset.
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.refreshInfoDisplay();
		owner.showDialog(2);
	}

	final private Audio356244 owner;
	final private AudioItem item;
}
