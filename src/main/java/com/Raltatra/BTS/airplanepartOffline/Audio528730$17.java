/*
 * Handles the result of a track-info lookup for one item. It removes dialog 3, stops the blinking,
 * fills the activity's track fields from the result, saves preferences, refreshes the menu and
 * then shows dialog 2.
 */
package com.Raltatra.BTS.airplanepartOffline;

final class Audio528730$17
    implements TrackInfoListener
{

    final Audio528730 activity;
    final AudioItem item;

    Audio528730$17(Audio528730 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.stopBlink();
        activity.trackInfoTitle = item.title;
        // A null result still leads to dialog 2, with the item's own title and description.
        // Artist, album and year are then set to empty strings, so values from an earlier track
        // don't carry over.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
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
