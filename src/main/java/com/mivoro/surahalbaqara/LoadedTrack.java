package com.mivoro.surahalbaqara;

/**
 * The statistics a Shoutcast server gives for a live stream on its 7.html page, whose body is one
 * line: current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate
 * and the song title (which may itself hold commas).
 */
public class LoadedTrack {
    private static final LoadedTrack EMPTY = new LoadedTrack(new String[] {"0", "0", "0", "0", "0", "0", ""});
    private final int[] numbers = new int[6];
    private final String songTitle;

    /** Parses a 7.html page; throws IllegalArgumentException (NumberFormatException) when it is not one. */
    public LoadedTrack(String html) {
        this(html.replaceAll("<[^>]*>", "").trim().split(",", 7));
    }

    private LoadedTrack(String[] fields) {
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a 7.html status line");
        }
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = Integer.parseInt(fields[i].trim());
        }
        songTitle = fields[6];
    }

    /** The one shared "no statistics" instance; callers compare with it by identity. */
    public static LoadedTrack empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public int getCurrentListeners() {
        return numbers[0];
    }

    /** 0 when the server has no source, else 1. */
    public int getStatus() {
        return numbers[1];
    }

    public int getPeakListeners() {
        return numbers[2];
    }

    public int getMaxListeners() {
        return numbers[3];
    }

    public int getUniqueListeners() {
        return numbers[4];
    }

    public int getBitrate() {
        return numbers[5];
    }
}
