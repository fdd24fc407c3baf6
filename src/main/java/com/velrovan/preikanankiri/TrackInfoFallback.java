package com.velrovan.preikanankiri;

/**
 * Used when no track info is available: only the title and description are shown. Unlike
 * TrackInfoCallback, the dialog refresh here comes before the fields are set.
 */
final class TrackInfoFallback implements Runnable {
    final AudioActivity activity;
    final AudioItem item;

    TrackInfoFallback(AudioActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoDisplay();
        this.activity.refreshTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
