/*
 * Builds lookup tables that turn an enum constant's ordinal into a small fixed case number for
 * switch statements. Each table is sized to its enum's values and filled once when the class
 * loads; constants that are not listed keep the value 0.
 */
package com.mivoro.surahalbaqara;

/// <summary>
/// Ordinal lookup tables used for switch statements on the PlayOrder,
/// PlaylistStatus, PlayerState and RepeatMode enums.
/// </summary>
final class EnumSwitchMaps {
    static final int[] playOrderMap = new int[PlayOrder.values().length];
    static final int[] playlistResultMap;
    static final int[] playerStateMap;
    static final int[] repeatModeMap;

    static {
        // Each assignment sits in its own try, so a NoSuchFieldError for one missing constant
        // leaves the other entries filled.
        try {
            playOrderMap[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            playOrderMap[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        // Case numbers start at 1 so that 0 marks an ordinal with no case; for example, any
        // PlaylistStatus other than the three errors maps to 0.
        playlistResultMap = new int[PlaylistStatus.values().length];
        try {
            playlistResultMap[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            playlistResultMap[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            playlistResultMap[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        playerStateMap = new int[PlayerState.values().length];
        try {
            playerStateMap[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            playerStateMap[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            playerStateMap[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            playerStateMap[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        repeatModeMap = new int[RepeatMode.values().length];
        try {
            repeatModeMap[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
    }
}
