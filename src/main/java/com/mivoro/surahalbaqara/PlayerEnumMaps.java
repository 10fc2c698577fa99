/*
 * Holds four static int arrays for PlayOrder, PlaylistStatus, PlayerState and RepeatMode. Each is
 * indexed by a constant's ordinal and gives each listed constant a case number counting up from 1.
 * Every array is sized from values().length and filled once in the static initializer when the
 * class loads. Constants that are not listed keep the int default 0, which matches no case number.
 */
package com.mivoro.surahalbaqara;

// Switch tables for the player enums.
final class PlayerEnumMaps
{
    /**
     * Example: if SHUFFLE has ordinal 1, element [1] holds 2, so a lookup gives case 2 whatever
     * order the enum declares its constants in.
     */
    static final int[] $SwitchMap$com$mivoro$surahalbaqara$PlayOrder = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$mivoro$surahalbaqara$PlaylistStatus;
    static final int[] $SwitchMap$com$mivoro$surahalbaqara$PlayerState;
    static final int[] $SwitchMap$com$mivoro$surahalbaqara$RepeatMode;

    /**
     * The constructor does nothing; only the static arrays carry content.
     */
    PlayerEnumMaps()
    {
    }

    static 
    {
        // Each store has its own try, so a constant missing at run time raises NoSuchFieldError
        // for that entry alone; the error is swallowed and the other entries are still filled.
        try
        {
            $SwitchMap$com$mivoro$surahalbaqara$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$mivoro$surahalbaqara$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        // Allocated only after the PlayOrder entries, and likewise for each array below. The
        // order of these steps does not affect the result.
        $SwitchMap$com$mivoro$surahalbaqara$PlaylistStatus = new int[PlaylistStatus.values().length];
        try
        {
            // ERROR_SAVING, ERROR_LOADING and ERROR_EXPANDING get 1 to 3; every other
            // PlaylistStatus stays 0.
            $SwitchMap$com$mivoro$surahalbaqara$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$mivoro$surahalbaqara$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$mivoro$surahalbaqara$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        $SwitchMap$com$mivoro$surahalbaqara$PlayerState = new int[PlayerState.values().length];
        try
        {
            // Preparing, Stopped, Playing and Paused get 1 to 4 in that order; any other
            // PlayerState stays 0.
            $SwitchMap$com$mivoro$surahalbaqara$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$mivoro$surahalbaqara$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$mivoro$surahalbaqara$PlayerState[PlayerState.Playing.ordinal()] = 3;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$mivoro$surahalbaqara$PlayerState[PlayerState.Paused.ordinal()] = 4;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        $SwitchMap$com$mivoro$surahalbaqara$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            // OFF, ONE_TRACK and ALL_TRACKS get 1 to 3; any other RepeatMode stays 0.
            $SwitchMap$com$mivoro$surahalbaqara$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$mivoro$surahalbaqara$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$mivoro$surahalbaqara$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
    }
}
