package com.velrovan.preikanankiri;

import com.velrovan.preikanankiri.StreamMetadataFetcher.PickerListener;

/**
 * Passes the stream metadata for one item to the activity. On failure, the response is kept on the
 * activity for the listed codes.
 */
final class TrackPickerListener implements PickerListener {
    final AudioActivity activity;
    final AudioItem item;

    TrackPickerListener(AudioActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
	public final void onLoaded(StreamMetadata md) {
        this.activity.showTrackInfo(this.item, md);
    }

    @Override
	public final void onFailed(String html, int flags) {
        // only the codes -3 and -1 keep the failed response
        switch (flags) {
            case -3:
            case -1:
                this.activity.lastBadHtml = html;
                return;
            default:
        }
    }
}
