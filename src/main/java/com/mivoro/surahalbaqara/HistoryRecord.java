package com.mivoro.surahalbaqara;

import android.content.ComponentName;

/**
 * One past choice in an activity history: the activity chosen, when, and how much it counts.
 */
final class HistoryRecord {
    final ComponentName componentName;

    final long time;

    final float weight;

    HistoryRecord(ComponentName componentName, long time, float weight) {
        this.componentName = componentName;
        this.time = time;
        this.weight = weight;
    }
}
