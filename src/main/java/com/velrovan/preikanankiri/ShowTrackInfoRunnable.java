/*
 * Runnable that swaps dialog 3 on the given Audio356240 for dialog 2, filled from one AudioItem.
 * It resets and prepares the track info, then sets only the title and description from the item
 * and clears the artist, album, year and shoutcast fields. Finally it refreshes the text and marks
 * track info as showing.
 */
package com.velrovan.preikanankiri;

	final class ShowTrackInfoRunnable implements Runnable {

		final Audio356240 audio;
		final AudioItem item;

		ShowTrackInfoRunnable (final Audio356240 audio, final AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

        @Override
		public final void run () {
			audio.removeDialog(3);
			audio.resetTrackInfo();
			audio.prepareTrackInfoDialog();
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.refreshTrackInfoText();
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}
