/*
 * Routes a fetch task's outcome back to one activity: a result is shown for the item captured at
 * construction, and some errors leave their message on the activity.
 */
package com.pelnoren.suaraayamhutan;

final class Audio257744ResultCallback
        implements HtmlFetchTask.ResultCallback
{
    final Audio257744 activity;
    final AudioItem item;

    Audio257744ResultCallback(Audio257744 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only these codes keep the message.
        if (code != -3 && code != -1)
        {
            return;
        }
        // Each kept error overwrites any message stored earlier.
        activity.lastBad7Html = message;
    }
}
