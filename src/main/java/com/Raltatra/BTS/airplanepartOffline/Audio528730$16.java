package com.Raltatra.BTS.airplanepartOffline;

/**
 * Passes a load response for one item to the activity; an error only records its message.
 */
final class Audio528730$16
    implements LoadRequest.Listener
{

    final Audio528730 activity;
    final AudioItem item;

    Audio528730$16(Audio528730 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResponse(LoadResponse loadResponse)
    {
        activity.showTrackInfo(item, loadResponse);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep their message
        if (code != -3 && code != -1)
        {
            return;
        }
        // Other codes return early, so lastHtml keeps whatever value it had before.
        activity.lastHtml = message;
    }

}
