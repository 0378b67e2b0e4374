/*
 * When a track info lookup for an item finishes, closes dialog 3, stops the blinking, and fills
 * the activity's track info fields from the item and the result, with blanks when the result is
 * null. It then refreshes the menu, marks track info as showing, saves preferences and opens
 * dialog 2.
 */
package com.Raltatra.BTS.airplanepartOffline;

final class Audio528726$17 implements TrackInfoCallback {
    final Audio528730 activity;
    final AudioItem item;

    Audio528726$17(Audio528730 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.stopBlink();
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with the item's title and description and empty
        // artist, album and year.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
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
