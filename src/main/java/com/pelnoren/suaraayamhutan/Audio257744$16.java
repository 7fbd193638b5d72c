package com.pelnoren.suaraayamhutan;

/**
 * Result callback for an HTML fetch made on behalf of one item.
 */
final class Audio257744$16
        implements HtmlFetchTask.ResultCallback
{
    final Audio257744 this$0;
    final AudioItem val$a;

    Audio257744$16(Audio257744 activity, AudioItem item)
    {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        this$0.showTrackInfo(val$a, info);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only these codes keep the message.
        if (code != -3 && code != -1)
        {
            return;
        }
        // Any other code leaves the previous message in place.
        this$0.lastBad7Html = message;
    }
}
