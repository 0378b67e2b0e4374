/*
 * Runnable that shows dialog 2 for an item without fetched metadata. Title and description come
 * from the item, and artist, album, year and shoutcast are set to empty strings. Unlike the
 * listener path, preferences are saved here before showingTrackInfo is set to true.
 */
package com.Raltatra.BTS.airplanepartOffline;

final class Audio528730$18
    implements Runnable
{

    final Audio528730 activity;
    final AudioItem item;

    Audio528730$18(Audio528730 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.stopBlink();
        activity.savePreferences();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateRefreshMenu();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
