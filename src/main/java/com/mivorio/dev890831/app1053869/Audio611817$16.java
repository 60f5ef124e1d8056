/*
 * Listener for an HtmlFetchTask tied to one audio item. A resolved track is passed with that item
 * to showTrackInfo, and a matching status code records the uri in lastBadHtml.
 */
package com.mivorio.dev890831.app1053869;

final class Audio611817$16 implements HtmlFetchTask.Listener
{
    final Audio611817 audio;
    final AudioItem item;

    Audio611817$16(Audio611817 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResolved(DownloadResult track)
    {
        this.audio.showTrackInfo(this.item, track);
    }

    @Override
    public final void onStatus(String uri, int code)
    {
        // Only codes -3 and -1 keep the uri. Other status codes are ignored.
        if ((code == -3) || (code == -1))
            this.audio.lastBadHtml = uri;
    }
}
