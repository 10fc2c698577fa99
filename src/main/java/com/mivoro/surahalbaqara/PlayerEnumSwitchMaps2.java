/*
 * Builds four ordinal-indexed case tables once, at class initialisation, for switches over
 * PlayOrder, PlaylistResult, PlayerState and RepeatMode. Each table has one slot per constant.
 * Each assignment sits in its own try block, so a constant missing at run time throws a
 * NoSuchFieldError that is caught. That slot stays 0 and matches no case, while the remaining
 * slots still fill.
 */
package com.mivoro.surahalbaqara;

final class PlayerEnumSwitchMaps2
{

    /**
     * Case numbers are SEQUENTIAL 1 and SHUFFLE 2.
     */
    static final int $SwitchMap$com$mivoro$surahalbaqara$PlayOrder[]; /* synthetic field */
    /**
     * Case numbers are ERROR_SAVING 1, ERROR_LOADING 2 and ERROR_EXPANDING 3; other PlaylistResult
     * constants keep 0.
     */
    static final int $SwitchMap$com$mivoro$surahalbaqara$PlaylistResult[]; /* synthetic field */
    /**
     * Case numbers are Preparing 1, Stopped 2, Playing 3 and Paused 4.
     */
    static final int $SwitchMap$com$mivoro$surahalbaqara$PlayerState[]; /* synthetic field */
    /**
     * Case numbers are OFF 1, ONE_TRACK 2 and ALL_TRACKS 3.
     */
    static final int $SwitchMap$com$mivoro$surahalbaqara$RepeatMode[]; /* synthetic field */

    static 
    {
        $SwitchMap$com$mivoro$surahalbaqara$PlayOrder = new int[PlayOrder.values().length];
        try
        {
            $SwitchMap$com$mivoro$surahalbaqara$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$mivoro$surahalbaqara$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        // Sized from values().length, so any PlaylistResult ordinal indexes within range.
        $SwitchMap$com$mivoro$surahalbaqara$PlaylistResult = new int[PlaylistResult.values().length];
        try
        {
            $SwitchMap$com$mivoro$surahalbaqara$PlaylistResult[PlaylistResult.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$mivoro$surahalbaqara$PlaylistResult[PlaylistResult.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$mivoro$surahalbaqara$PlaylistResult[PlaylistResult.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        $SwitchMap$com$mivoro$surahalbaqara$PlayerState = new int[PlayerState.values().length];
        try
        {
            $SwitchMap$com$mivoro$surahalbaqara$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$mivoro$surahalbaqara$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$mivoro$surahalbaqara$PlayerState[PlayerState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$mivoro$surahalbaqara$PlayerState[PlayerState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        $SwitchMap$com$mivoro$surahalbaqara$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$com$mivoro$surahalbaqara$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$mivoro$surahalbaqara$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$mivoro$surahalbaqara$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
    }
}
