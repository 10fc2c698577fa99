/*
 * Builds four ordinal-indexed int tables once, when the class is initialised, so that a switch on
 * these enums can branch on fixed case numbers. Each table is sized from values().length and
 * filled one constant at a time. Every assignment has its own try block. If a constant is absent
 * from the enum loaded at run time, the NoSuchFieldError is caught and only that slot stays 0,
 * while the later slots are still filled.
 */
package com.mivoro.surahalbaqara;

/**
 * Lookup tables that turn an enum constant's ordinal into a case number for switches over
 * PlayOrder, PlaylistStatus, PlayerState and RepeatMode; a slot left at 0 matches no case.
 */
final class PlayerEnumSwitchMaps
{

    /**
     * Case numbers are SEQUENTIAL 1 and SHUFFLE 2. For example, if SHUFFLE's ordinal is 1, index 1
     * holds 2.
     */
    static final int $SwitchMap$com$mivoro$surahalbaqara$PlayOrder[]; /* synthetic field */
    /**
     * Case numbers are ERROR_SAVING 1, ERROR_LOADING 2 and ERROR_EXPANDING 3; constants not listed
     * keep 0.
     */
    static final int $SwitchMap$com$mivoro$surahalbaqara$PlaylistStatus[]; /* synthetic field */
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
        // Sizing from values().length gives one slot per constant, so every ordinal is a valid
        // index.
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
        // Only the three error constants get case numbers, so a switch through this table can tell
        // apart only those statuses.
        $SwitchMap$com$mivoro$surahalbaqara$PlaylistStatus = new int[PlaylistStatus.values().length];
        try
        {
            $SwitchMap$com$mivoro$surahalbaqara$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$mivoro$surahalbaqara$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$mivoro$surahalbaqara$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        // Four PlayerState constants are mapped here, numbered in the order they are assigned.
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
