package com.velrovan.preikanankiri;

final class Audio356291$18 implements Runnable {
  final Audio356291 this$0;
  final AudioItem val$a;

  Audio356291$18(final Audio356291 audio, final AudioItem item) {
    this$0 = audio;
    val$a = item;
  }
  
  @Override
  public final void run() {
    // Same result as a null TrackInfo: artist, album, year and shoutcast are empty, and title and
    // description come from the item.
    this$0.removeDialog(3);
    Audio356291.access$5300(this$0);
    Audio356291.access$5500(this$0);

    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;

    Audio356291.access$5100(this$0);
    this$0.showingTrackInfo = true;

    this$0.showDialog(2);
  }
}
