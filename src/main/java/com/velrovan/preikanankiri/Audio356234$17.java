package com.velrovan.preikanankiri;

/**
 * Fills the track info fields for the captured item and then shows dialog 2.
 */
final class Audio356234$17
    implements MetadataCallback
{
    final Audio356234 outer;
    final AudioItem item;


    Audio356234$17(Audio356234 outer1, AudioItem audioitem)
    {
        outer = outer1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.clearTrackInfoVariables();
        outer.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            // With no track info, artist, album and year become empty strings. The comment field
            // is always empty.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoFileName = item.fileName;
        outer.clearImagePreviewVariables();
        outer.trackInfoRequested = true;
        outer.resetTrackInfoDialog();
        outer.showDialog(2);
    }
}
