package com.mivoro.surahalbaqara;

import java.util.List;

/**
 * Delivers two lists together. The element types are raw, so receivers must cast.
 */
public interface PlaylistsListener
{
    void onListsLoaded(final List first, final List second);
}
