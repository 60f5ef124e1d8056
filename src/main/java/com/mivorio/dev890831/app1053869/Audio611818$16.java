package com.mivorio.dev890831.app1053869;

final class Audio611818$16
        implements HtmlFetchTask.Listener
{
    /**
     * The screen and item captured when the listener was created, so the callbacks act on them.
     */
    final Audio611818 this$0;
    final AudioItem val$item;

    @Override
    public final void onResolved(DownloadResult r)
    {
        this.this$0.showTrackInfo(this.val$item, r);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Other codes leave lastBadHtml unchanged.
        if (code == -3 || code == -1)
        {
            // These codes signal an error.
            this.this$0.lastBadHtml = message;
        }
    }

    Audio611818$16(Audio611818 this$0, AudioItem audioItem)
    {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }
}
