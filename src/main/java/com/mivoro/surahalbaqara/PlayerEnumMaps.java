package com.mivoro.surahalbaqara;

// Switch tables for the player enums.
final class PlayerEnumMaps
{
    /**
     * Maps each constant's ordinal to a fixed case number so switches survive reordering. For
     * example, PlayerState.Playing maps to 3 whatever its ordinal. Arrays are sized by
     * values().length, so every constant has a slot.
     */
    static final int[] $SwitchMap$com$mivoro$surahalbaqara$PlaybackOrder = new int[PlaybackOrder.values().length];
    static final int[] $SwitchMap$com$mivoro$surahalbaqara$PlaylistError;
    static final int[] $SwitchMap$com$mivoro$surahalbaqara$PlayerState;
    static final int[] $SwitchMap$com$mivoro$surahalbaqara$RepeatMode;

    PlayerEnumMaps()
    {
    }

    static 
    {
        // Each entry has its own try, so a constant missing at runtime (NoSuchFieldError) leaves
        // only its slot at 0. A 0 matches no case and falls to default, and the other entries
        // still fill.
        try
        {
            $SwitchMap$com$mivoro$surahalbaqara$PlaybackOrder[PlaybackOrder.SEQUENTIAL.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$mivoro$surahalbaqara$PlaybackOrder[PlaybackOrder.SHUFFLE.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        // Allocated only after the PlaybackOrder entries, and likewise for each array below. The
        // order of these steps does not affect the result.
        $SwitchMap$com$mivoro$surahalbaqara$PlaylistError = new int[PlaylistError.values().length];
        try
        {
            $SwitchMap$com$mivoro$surahalbaqara$PlaylistError[PlaylistError.ERROR_SAVING.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$mivoro$surahalbaqara$PlaylistError[PlaylistError.ERROR_LOADING.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$mivoro$surahalbaqara$PlaylistError[PlaylistError.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        $SwitchMap$com$mivoro$surahalbaqara$PlayerState = new int[PlayerState.values().length];
        try
        {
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
