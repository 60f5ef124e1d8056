package com.mivorio.dev890831.app1053869;

/**
 * Passes a resolved track for the captured item back to the activity.
 */
final class Audio611817$16 implements HtmlFetchTask.Listener
{
    final Audio611817 outer;
    final AudioItem item;

    Audio611817$16(Audio611817 paramAudio611817, AudioItem paramAudioItem)
    {
        this.outer = paramAudio611817;
        this.item = paramAudioItem;
    }

    @Override
    public final void onResolved(DownloadResult paramResolvedTrack)
    {
        this.outer.showTrackInfo(this.item, paramResolvedTrack);
    }

    @Override
    public final void onStatus(String paramString, int paramInt)
    {
        // Only codes -3 and -1 keep the message. Other status codes are ignored.
        if ((paramInt == -3) || (paramInt == -1))
            this.outer.lastBadHtml = paramString;
    }
}
