package com.velrovan.preikanankiri;

final class Audio356231$16 implements StreamInfoTask.Callback {
    final Audio356231 owner;
    final AudioItem item;

    Audio356231$16(Audio356231 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void failed(String url) {
        // The stream's uri is kept in the owner's lastBadHtml, so it is not looked up again.
        this.owner.lastBadHtml = url;
    }
}
