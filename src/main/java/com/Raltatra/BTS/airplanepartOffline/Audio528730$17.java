package com.Raltatra.BTS.airplanepartOffline;

final class Audio528730$17
    implements TrackInfoListener
{

    final Audio528730 activity;
    final AudioItem item;

    Audio528730$17(Audio528730 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is closed before info dialog 2 is opened at the end.
        activity.removeDialog(3);
        activity.stopBlink();
        activity.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings
        // rather than null.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateRefreshMenu();
        activity.showingTrackInfo = true;
        activity.savePreferences();
        activity.showDialog(2);
    }

}
