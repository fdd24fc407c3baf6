package com.velrovan.preikanankiri;

/**
 * Shows the same dialog as the metadata callback, but only title and file name come from the item.
 */
final class Audio356234$18
    implements Runnable
{
    final Audio356234 outer;
    final AudioItem item;


    Audio356234$18(Audio356234 outer1, AudioItem audioitem)
    {
        outer = outer1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfoVariables();
        // Unlike the metadata callback, the dialog is reset before the fields are filled.
        outer.resetTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoComment = "";
        outer.trackInfoFileName = item.fileName;
        outer.clearImagePreviewVariables();
        outer.trackInfoRequested = true;
        outer.showDialog(2);
    }
}
