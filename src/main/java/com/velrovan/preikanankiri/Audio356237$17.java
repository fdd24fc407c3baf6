package com.velrovan.preikanankiri;

final class Audio356237$17 implements InfoCallback
{
  final Audio356237 this$0;
  final AudioItem val$item;

  Audio356237$17(Audio356237 paramAudio356237, AudioItem paramAudioItem)
  {
    this$0 = paramAudio356237;
    val$item = paramAudioItem;
  }

  /**
   * Replaces dialog 3 with dialog 2. When no info arrives, artist, album and year are blanked so
   * values from an earlier track are not shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this$0.removeDialog(3);
    Audio356237.access$5300(this$0);
    this$0.trackInfoTitle = val$item.title;
    if (paramTrackInfo != null)
    {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Audio356237.access$5100(this$0);
    this$0.showingTrackInfo = true;
    Audio356237.access$5500(this$0);
    this$0.showDialog(2);
  }
}
