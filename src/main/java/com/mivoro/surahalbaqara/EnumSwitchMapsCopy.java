/*
 * Provides per-enum lookup tables for switch statements over PlayOrder, ErrorType, PlayerState and
 * RepeatMode. Each array has one slot per enum constant, indexed by ordinal and holding a case
 * number starting at 1. A constant left unassigned keeps 0 and so matches no case.
 */
package com.mivoro.surahalbaqara;

final class EnumSwitchMapsCopy {
    static final int[] $SwitchMap$com$mivoro$surahalbaqara$PlayOrder = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$mivoro$surahalbaqara$ErrorType;
    static final int[] $SwitchMap$com$mivoro$surahalbaqara$PlayerState;
    static final int[] $SwitchMap$com$mivoro$surahalbaqara$RepeatMode;

    static {
        // Wrapping each store in its own try means a constant absent at run time only loses its
        // own slot, via NoSuchFieldError, and the remaining entries are still filled.
        try {
            // For example, with SEQUENTIAL at ordinal 0, element 0 becomes 1, and a switch on
            // SEQUENTIAL takes case 1.
            $SwitchMap$com$mivoro$surahalbaqara$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) { }
        try {
            $SwitchMap$com$mivoro$surahalbaqara$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) { }
        // This array is built here in the static block, after the PlayOrder array from its
        // initializer, so every array exists before it is written.
        $SwitchMap$com$mivoro$surahalbaqara$ErrorType = new int[ErrorType.values().length];
        try {
            $SwitchMap$com$mivoro$surahalbaqara$ErrorType[ErrorType.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) { }
        try {
            $SwitchMap$com$mivoro$surahalbaqara$ErrorType[ErrorType.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) { }
        try {
            $SwitchMap$com$mivoro$surahalbaqara$ErrorType[ErrorType.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) { }
        // PlayerState constants Preparing, Stopped, Playing and Paused become cases 1 through 4.
        $SwitchMap$com$mivoro$surahalbaqara$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$mivoro$surahalbaqara$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) { }
        try {
            $SwitchMap$com$mivoro$surahalbaqara$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) { }
        try {
            $SwitchMap$com$mivoro$surahalbaqara$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) { }
        try {
            $SwitchMap$com$mivoro$surahalbaqara$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) { }
        // OFF, ONE_TRACK and ALL_TRACKS become cases 1, 2 and 3.
        $SwitchMap$com$mivoro$surahalbaqara$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$mivoro$surahalbaqara$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) { }
        try {
            $SwitchMap$com$mivoro$surahalbaqara$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) { }
        try {
            $SwitchMap$com$mivoro$surahalbaqara$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) { }
    }

}
