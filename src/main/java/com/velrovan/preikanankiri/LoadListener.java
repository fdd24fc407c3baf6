package com.velrovan.preikanankiri;

final class LoadListener implements StreamInfoTask.Callback {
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
	 * Keeps the stream's url in lastBadHtml, so it is not looked up again, and shows the track info
	 * without stream details.
	 */
	@Override
	public final void failed(String url) {
		owner.lastBadHtml = url;
		owner.showTrackInfo(item, StreamMetadata.empty());
	}

	final private Audio356244 owner;
	final private AudioItem item;
}
