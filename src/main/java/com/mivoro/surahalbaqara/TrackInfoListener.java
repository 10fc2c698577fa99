package com.mivoro.surahalbaqara;

/**
 * Told on the UI thread when AssetFetchTask or RemoteInfoTask ends: the track's tags, or null when
 * they could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
