package com.Raltatra.BTS.airplanepartOffline;

final class Audio528726$17 implements TrackInfoCallback {
    final Audio528730 this$0;
    final AudioItem item;

    Audio528726$17(Audio528730 audio528726, AudioItem audioitem) {
        this$0 = audio528726;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 opens with the result.
        this$0.removeDialog(3);
        this$0.stopBlink();
        this$0.trackInfoTitle = item.title;
        // A null result still opens the info dialog, with the item's title and description and an
        // empty artist, album and year.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateRefreshMenu();
        this$0.showingTrackInfo = true;
        this$0.savePreferences();
        this$0.showDialog(2);
    }
}
