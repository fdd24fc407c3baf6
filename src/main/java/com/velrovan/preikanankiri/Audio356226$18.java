package com.velrovan.preikanankiri;

final class Audio356226$18 implements Runnable {
    final Audio356226 owner;
    final AudioItem item;

    @Override
    public final void run() {
        // Shows dialog 2 with only title and description set; unlike the metadata callback,
        // access$5500 runs before the fields are filled.
        this.owner.removeDialog(3);
        Audio356226.access$5300(this.owner);
        Audio356226.access$5500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio356226.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

    Audio356226$18(Audio356226 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
