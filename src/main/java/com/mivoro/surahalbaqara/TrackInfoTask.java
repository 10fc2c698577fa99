package com.mivoro.surahalbaqara;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The base of the tasks behind the "getting track info" dialog: HtmlFetchTask for a live stream,
 * AssetFetchTask and RemoteInfoTask for a track's tags. A screen keeps the running one to cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // The tags are read; nothing is lost.
        }
    }
}
