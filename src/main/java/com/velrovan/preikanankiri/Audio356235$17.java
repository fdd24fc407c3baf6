package com.velrovan.preikanankiri;

final class Audio356235$17 implements InfoCallback {
	final Audio356235                                     this$0;
	final AudioItem                                       val$item;

	Audio356235$17 (Audio356235 p1, AudioItem p2)                           {
		super();
		this$0 = p1;
		val$item = p2;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)                   {
		// Dialog 3 is removed before dialog 2 is shown with the filled fields.
		this$0.removeDialog(3);
		Audio356235.access$5300(this$0);
		this$0.trackInfoTitle = val$item.title;

		// A null info blanks artist, album and year; title and description always come from the
		// item.
		if(info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio356235.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio356235.access$5500(this$0);
		this$0.showDialog(2);
	}
}
