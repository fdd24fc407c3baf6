package com.velrovan.preikanankiri;

final class TrackPickerListener
  implements TrackPicker.PickerListener
{
  final Audio356271 activity;
  final AudioItem item;

  TrackPickerListener(Audio356271 paramAudio356271, AudioItem paramAudioItem)
  {
    this.activity = paramAudio356271;
    this.item = paramAudioItem;
  }

  @Override
  public final void onFailure(String paramString, int paramInt)
  {
    // Only failure codes -3 and -1 record the returned text; any other code is ignored.
    if (paramInt != -3 && paramInt != -1)
      return;
    this.activity.lastBadHtml = paramString;
  }

  @Override
  public final void onMetadata(StreamMetadata paramStreamMetadata)
  {
    Audio356271.access$3300(this.activity, this.item, paramStreamMetadata);
  }
}
