package com.velrovan.preikanankiri;

final class Audio356235$18 implements Runnable {
	final Audio356235                                     this$0;
	final AudioItem                                       val$item;

	Audio356235$18 (Audio356235 p1, AudioItem p2)                           {
		super();
		this$0 = p1;
		val$item = p2;
	}

	@Override
	public final void run()                   {
		// Same result as a null info in Audio356235$17: only title and description are filled, and
		// the rest are blank.
		this$0.removeDialog(3);
		Audio356235.access$5300(this$0);
		Audio356235.access$5500(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio356235.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
