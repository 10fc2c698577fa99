/*
 * Holds lookup tables, indexed by enum ordinal, that map each listed constant of four enums to a
 * case number starting at 1 so switches can branch on it. Each table is sized from values() when
 * the class initializes, and any slot never assigned stays 0. Every store catches
 * NoSuchFieldError, so a constant missing at run time is skipped and the rest still load.
 */
package com.mivoro.surahalbaqara;

final class SwitchMaps
{
    /**
     * SEQUENTIAL maps to 1 and SHUFFLE to 2; with SHUFFLE at ordinal 1, index 1 holds 2.
     */
    static final int[] $SwitchMap$com$mivoro$surahalbaqara$PlayOrder = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$mivoro$surahalbaqara$PlaylistStatus;
    static final int[] $SwitchMap$com$mivoro$surahalbaqara$PlayerState;
    static final int[] $SwitchMap$com$mivoro$surahalbaqara$RepeatMode;
    
    static {
        try {
            SwitchMaps.$SwitchMap$com$mivoro$surahalbaqara$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try {
            SwitchMaps.$SwitchMap$com$mivoro$surahalbaqara$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
        // Only the three error statuses get numbers 1 to 3; any other status reads as 0.
        $SwitchMap$com$mivoro$surahalbaqara$PlaylistStatus = new int[PlaylistStatus.values().length];
        try {
            SwitchMaps.$SwitchMap$com$mivoro$surahalbaqara$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try {
            SwitchMaps.$SwitchMap$com$mivoro$surahalbaqara$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
        try {
            SwitchMaps.$SwitchMap$com$mivoro$surahalbaqara$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {}
        // Preparing, Stopped, Playing and Paused get 1 to 4 in that order; other states read as 0.
        $SwitchMap$com$mivoro$surahalbaqara$PlayerState = new int[PlayerState.values().length];
        try {
            SwitchMaps.$SwitchMap$com$mivoro$surahalbaqara$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try {
            SwitchMaps.$SwitchMap$com$mivoro$surahalbaqara$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
        try {
            SwitchMaps.$SwitchMap$com$mivoro$surahalbaqara$PlayerState[PlayerState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {}
        try {
            SwitchMaps.$SwitchMap$com$mivoro$surahalbaqara$PlayerState[PlayerState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError e) {}
        // OFF, ONE_TRACK and ALL_TRACKS get 1, 2 and 3; if ALL_TRACKS had ordinal 0, index 0 would
        // hold 3.
        $SwitchMap$com$mivoro$surahalbaqara$RepeatMode = new int[RepeatMode.values().length];
        try {
            SwitchMaps.$SwitchMap$com$mivoro$surahalbaqara$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try {
            SwitchMaps.$SwitchMap$com$mivoro$surahalbaqara$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
        try {
            SwitchMaps.$SwitchMap$com$mivoro$surahalbaqara$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {}
    }
}
