package com.velrovan.preikanankiri;

final class Audio356237$18 implements Runnable
{
  final Audio356237 this$0;
  final AudioItem val$item;

  Audio356237$18(Audio356237 paramAudio356237, AudioItem paramAudioItem)
  {
    this$0 = paramAudio356237;
    val$item = paramAudioItem;
  }

  /**
   * Shows only the item's title and description, blanking every other field so values from an
   * earlier track do not remain.
   */
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio356237.access$5300(this$0);
    Audio356237.access$5500(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Audio356237.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
