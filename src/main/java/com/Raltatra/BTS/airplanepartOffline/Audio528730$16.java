package com.Raltatra.BTS.airplanepartOffline;

/**
 * Passes a load response for one item to the activity; an error only records its message.
 */
final class Audio528730$16
    implements LoadRequest.Listener
{

    final Audio528730 activity;
    final AudioItem item;

    Audio528730$16(Audio528730 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onResponse(LoadResponse loadresponse)
    {
        activity.showTrackInfo(item, loadresponse);
    }

    @Override
    public final void onError(String s, int j)
    {
        // Only codes -3 and -1 keep their message
        if (j != -3 && j != -1)
        {
            return;
        }
        // Other codes return early, so lastHtml keeps whatever value it had before.
        activity.lastHtml = s;
    }

}
