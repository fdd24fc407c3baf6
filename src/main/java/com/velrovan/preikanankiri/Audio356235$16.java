package com.velrovan.preikanankiri;

final class Audio356235$16 implements MetadataPicker.PickerListener {
	final Audio356235                                     this$0;
	final AudioItem                                       val$item;

	Audio356235$16 (Audio356235 p1, AudioItem p2)                           {
		super();
		this$0 = p1;
		val$item = p2;
	}

	@Override
	public final void onMetadata(StreamMetadata data)             {
		Audio356235.access$3300(this$0, val$item, data);
	}

	@Override
	public final void onError(String html, int error)                      {
		// Only error codes -3 and -1 keep the page in lastBadHtml; other codes leave the earlier
		// value in place.
		if(
			(error == -3) ||
			(error == -1)
		) {this$0.lastBadHtml = html;}
	}
}
