package com.Raltatra.BTS.airplanepartOffline;

final class Audio528726$18 implements Runnable {
    final Audio528730 this$0;
    final AudioItem item;

    Audio528726$18(Audio528730 audio528726, AudioItem audioitem) {
        this$0 = audio528726;
        item = audioitem;
    }

    @Override
    public final void run() {
        // This shows the info dialog with only the item's title and description. Every other field
        // is blanked, and no lookup result is used.
        this$0.removeDialog(3);
        this$0.stopBlink();
        this$0.savePreferences();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateRefreshMenu();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
