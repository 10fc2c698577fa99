package com.mivoro.surahalbaqara;

/**
 * Asked by {@link ActivityHistoryModel#chooseActivity(int)} before a choice is recorded.
 */
public interface ActivityHistoryListener {
    /**
     * @return true to cancel the choice, so that nothing is recorded or returned
     */
    boolean onChooseActivity();
}
