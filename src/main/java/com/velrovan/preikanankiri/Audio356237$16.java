package com.velrovan.preikanankiri;

final class Audio356237$16 implements StreamPicker.PickerListener
{
  final Audio356237 this$0;
  final AudioItem val$item;

  Audio356237$16(Audio356237 paramAudio356237, AudioItem paramAudioItem)
  {
    this$0 = paramAudio356237;
    val$item = paramAudioItem;
  }

  @Override
  public final void onPicked(StreamMetadata paramStreamMetadata)
  {
    Audio356237.access$3300(this$0, val$item, paramStreamMetadata);
  }

  /**
   * Only codes -3 and -1 record the message in lastBadHtml; all other codes are ignored.
   */
  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this$0.lastBadHtml = paramString;
  }
}
