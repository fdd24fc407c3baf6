/*
 * Shows the track-info dialog without fetched details: it closes dialog 3, resets the owner's
 * info, fills only the title and description from the item and opens dialog 2.
 */
package com.velrovan.preikanankiri;

final class ShowInfoRunnable implements Runnable {
	ShowInfoRunnable(Audio356244 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// Called here before the fields are set, unlike InfoLoadCallback, which refreshes after
		// setting them.
		owner.refreshInfoDisplay();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final private Audio356244 owner;
	final private AudioItem item;
}
