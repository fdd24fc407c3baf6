package com.velrovan.preikanankiri;

/**
 * Receives the result of a load started for an {@link AudioItem}.
 */
final class Audio356276_PlaylistListener implements ItemLoader.PlaylistListener {
	final Audio356276 owner;
	final AudioItem item;
	Audio356276_PlaylistListener(Audio356276 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	} 
	@Override
	public final void onLoadResult(final LoadResult result) {
		this.owner.handleLoadResult(this.item, result);
	}
	@Override
	public final void onLoadError(String html, int status) {
		// Keeps the HTML of a failed load on the owner for statuses -1 and -3 only. Other statuses
		// are ignored.
		switch (status) {
			case -1: {
				this.owner.lastBadHtml = html;
				break;
			}
			case -3: {
				this.owner.lastBadHtml = html;
				break;
			}
			default: {
				break;
			}
		}
	}
}
