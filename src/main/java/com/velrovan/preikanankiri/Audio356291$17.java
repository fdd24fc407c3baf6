package com.velrovan.preikanankiri;

final class Audio356291$17 implements InfoCallback {
  final Audio356291 this$0;
  final AudioItem val$a;

  Audio356291$17(final Audio356291 audio, final AudioItem item) {
    this$0 = audio;
    val$a = item;
  }
  
  /**
   * Title and description always come from the item, and shoutcast is always cleared. Without
   * trackInfo, artist, album and year become empty strings.
   */
  @Override
  public final void onTrackInfoReceived(final TrackInfo trackInfo) {
    this$0.removeDialog(3);
    Audio356291.access$5300(this$0);

    this$0.trackInfoTitle = val$a.title;
    // The fields are filled before access$5100 and showDialog(2).
    if (trackInfo != null) {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }

    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;

    Audio356291.access$5100(this$0);
    this$0.showingTrackInfo = true;

    Audio356291.access$5500(this$0);
    this$0.showDialog(2);
  }
}
