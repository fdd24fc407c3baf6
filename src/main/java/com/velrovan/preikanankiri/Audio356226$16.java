package com.velrovan.preikanankiri;

final class Audio356226$16 implements CacheLookupTask.PlaylistListener {
    final Audio356226 owner;
    final AudioItem item;

    Audio356226$16(Audio356226 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoadResult(LoadResult loadResult) {
        Audio356226.access$3300(this.owner, this.item, loadResult);
    }

    @Override
    public final void onError(String errorMessage, int loadedBytes) {
        // Only the -3 and -1 codes keep the message in the owner's lastBadHtml; any other code is
        // ignored.
        switch(loadedBytes) {
            case -3: 
            case -1: 
                this.owner.lastBadHtml = errorMessage;
                return;
        }
    }
}
