/*
 * Copies a track info lookup result, plus the chosen item's title and description, into the audio
 * object's track-info fields, rebuilds the info text, then removes dialog 3 and shows dialog 2.
 */
package com.velrovan.preikanankiri;

	final class TrackInfoCallback implements InfoCallback {

		final Audio356240 audio;
		final AudioItem item;

		TrackInfoCallback (final Audio356240 audio, final AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

        @Override
		public final void onTrackInfo (final TrackInfo result) {
			audio.removeDialog(3);
			audio.resetTrackInfo();
			audio.trackInfoTitle = item.title;
			if (result != null) {
				audio.trackInfoArtist = result.artist;
				audio.trackInfoAlbum = result.album;
				audio.trackInfoYear = result.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.refreshTrackInfoText();
			audio.showingTrackInfo = true;
			audio.prepareTrackInfoDialog();
			audio.showDialog(2);
		}
	}
