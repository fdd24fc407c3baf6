package com.velrovan.preikanankiri;

final class LoadListener implements StreamInfoTask.PickerListener {
	LoadListener(Audio356244 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	/**
	 * Called when the stream metadata has been received.
	 * @param metadata
	 */
	@Override
	public final void onMetadata(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	/**
	 * Keeps the text only for error codes -3 and -1.
	 */
	@Override
	public final void onFailure(String html, int errorCode) {
		// Any other code is ignored, and lastHtml keeps its previous value.
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastHtml = html;
			break;
		}
	}

	final private Audio356244 owner;
	final private AudioItem item;
}
