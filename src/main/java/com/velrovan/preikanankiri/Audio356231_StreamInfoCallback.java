/*
 * Callback handed a single AudioItem whose two outcomes both end in the owner's showTrackInfo,
 * either with the received metadata or, on failure, with StreamMetadata.empty() after the failing
 * url is stored in lastBadHtml.
 */
package com.velrovan.preikanankiri;

final class Audio356231_StreamInfoCallback implements StreamInfoTask.Callback {
    final Audio356231 owner;
    final AudioItem item;

    Audio356231_StreamInfoCallback(Audio356231 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void failed(String url) {
        // The stream's uri is kept in the owner's lastBadHtml, so it is not looked up again; the info shows without stream details
        this.owner.lastBadHtml = url;
        this.owner.showTrackInfo(this.item, StreamMetadata.empty());
    }
}
