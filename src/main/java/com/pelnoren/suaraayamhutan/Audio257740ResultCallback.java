/*
 * Forwards fetched ShoutcastInfo for one AudioItem to its Audio257740 and keeps the HTML of some
 * failed fetches in lastBadHtml.
 */
package com.pelnoren.suaraayamhutan;

final class Audio257740ResultCallback
  implements HtmlFetchTask.ResultCallback
{
  final Audio257740 activity;
  final AudioItem item;

  Audio257740ResultCallback(Audio257740 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo shoutcastInfo)
  {
    this.activity.onShoutcastInfoFetched(this.item, shoutcastInfo);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 store the HTML; any other error code is ignored.
    if (code != -3 && code != -1) {
      return;
    }
    this.activity.lastBadHtml = html;
  }
}
