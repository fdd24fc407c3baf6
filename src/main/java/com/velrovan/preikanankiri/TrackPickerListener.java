package com.velrovan.preikanankiri;

	/**
	 * A failed lookup keeps the stream's uri in lastBadHtml on the audio object, so it is not looked
	 * up again, and shows the track info without stream details.
	 */
	final class TrackPickerListener implements StreamInfoTask.Callback {

		final Audio356240 audio;
		final AudioItem item;

		TrackPickerListener (final Audio356240 audio, final AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

        @Override
		public final void onMetadata (final StreamMetadata streamMetadata) {
        	audio.showTrackInfo(item, streamMetadata);
		}

        @Override
		public final void failed (final String url) {
			audio.lastBadHtml = url;
			audio.showTrackInfo(item, StreamMetadata.empty());
		}
	}
