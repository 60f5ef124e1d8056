/*
 * HtmlFetchTask listener bound to one Audio611818 and AudioItem: a resolved result goes to
 * showTrackInfo for that item, and an error status stores the failing URI in lastBadHtml.
 */
package com.mivorio.dev890831.app1053869;

final class Audio611818$16
        implements HtmlFetchTask.Listener
{
    final Audio611818 audio;
    final AudioItem item;

    @Override
    public final void onResolved(DownloadResult track)
    {
        this.audio.showTrackInfo(this.item, track);
    }

    @Override
    public final void onStatus(String uri, int code)
    {
        // Other codes leave lastBadHtml unchanged.
        if (code == -3 || code == -1)
        {
            // These codes signal an error.
            this.audio.lastBadHtml = uri;
        }
    }

    Audio611818$16(Audio611818 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
