package com.velrovan.preikanankiri;

/**
 * Fills the track info fields and then shows dialog 2 in place of dialog 3. When info is null,
 * artist, album and year are shown empty.
 */
final class TrackInfoCallback implements InfoCallback {
    final AudioActivity activity;
    final AudioItem item;

    TrackInfoCallback(AudioActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
	public final void onInfoLoaded(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoDisplay();
        this.activity.trackInfoTitle = this.item.title;
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, because this path has no stream data.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackViews();
        this.activity.showingTrackInfo = true;
        // Runs after the fields are set so the dialog shows the new values.
        this.activity.refreshTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
