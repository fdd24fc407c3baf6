package com.velrovan.preikanankiri;

/**
 * Passes received metadata on to access$3300 together with the item it was requested for.
 */
final class Audio356291$16 implements MetadataPicker.PickerListener {
  final Audio356291 this$0;
  final AudioItem val$a;

  Audio356291$16(final Audio356291 audio, final AudioItem item) {
    this$0 = audio;
    val$a = item;
  }
  
  @Override
  public final void onMetadataReceived(final StreamMetadata metadata) {
    Audio356291.access$3300(this$0, val$a, metadata);
  }
  
  @Override
  public final void onMetadataFailed(final String html, final int code) {
    // Only codes -3 and -1 keep the returned html in lastBadHtml; any other code is ignored.
    switch (code) {
      case -3:
      case -1:
        this$0.lastBadHtml = html;
        break;
    }
  }
}
