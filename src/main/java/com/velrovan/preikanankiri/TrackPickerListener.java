package com.velrovan.preikanankiri;

	/**
	 * Stores stream data on the audio object only for boundary values -3 and -1; every other value
	 * returns without changing lastHtml.
	 */
	final class TrackPickerListener implements Picker.PickerListener {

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
		public final void onStreamData (final String streamData, final int streamBoundary) {
			switch (streamBoundary) {
			case -3:
				break;
			case -1:
				break;
			default:
				return;
			}
			audio.lastHtml = streamData;
		}
	}
