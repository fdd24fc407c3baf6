package com.velrovan.preikanankiri;

/**
 * Shows track info using only the item's title and description, with every other field cleared.
 */
final class ShowEmptyTrackInfo
  implements Runnable
{
  final Audio356271 activity;
  final AudioItem item;

  ShowEmptyTrackInfo(Audio356271 paramAudio356271, AudioItem paramAudioItem)
  {
    this.activity = paramAudio356271;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio356271.access$5300(this.activity);
    Audio356271.access$5500(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio356271.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
