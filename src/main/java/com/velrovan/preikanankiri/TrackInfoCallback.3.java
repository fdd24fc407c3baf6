package com.velrovan.preikanankiri;

final class TrackInfoCallback
  implements InfoCallback
{
  final Audio356271 activity;
  final AudioItem item;

  TrackInfoCallback(Audio356271 paramAudio356271, AudioItem paramAudioItem)
  {
    this.activity = paramAudio356271;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    Audio356271.access$5300(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // A null result clears artist, album and year, so values from an earlier track are not shown.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio356271.access$5100(this.activity);
    // All fields are set before showDialog so the dialog reads this item's values.
    this.activity.showingTrackInfo = true;
    Audio356271.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
