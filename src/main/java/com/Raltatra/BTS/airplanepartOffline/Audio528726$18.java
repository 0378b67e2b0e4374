/*
 * Shows an item's track info without a lookup result: it closes dialog 3, stops blinking, fills
 * the title and description from the item, blanks the other fields, refreshes the menu and opens
 * dialog 2. Preferences are saved before the fields and showingTrackInfo are set here.
 */
package com.Raltatra.BTS.airplanepartOffline;

final class Audio528726$18 implements Runnable {
    final Audio528730 activity;
    final AudioItem item;

    Audio528726$18(Audio528730 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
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
