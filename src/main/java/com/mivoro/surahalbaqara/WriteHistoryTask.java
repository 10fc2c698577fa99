/*
 * Copies the model's records under dataLock, then does the file work outside the lock, so records
 * added afterwards wait for a later write. Each record becomes one element inside a single root,
 * holding the flattened activity and its time and weight as decimal strings. MODE_PRIVATE replaces
 * the whole file. An IOException is logged and leaves the history in memory unchanged.
 */
package com.mivoro.surahalbaqara;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a model's history, as it stands when the task runs, to its history file on the
 * background executor, in the form that {@link ReadHistoryTask} reads.
 */
final class WriteHistoryTask implements Runnable {
    private final ActivityHistoryModel model;

    WriteHistoryTask(ActivityHistoryModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        final List records;
        // The copy gives a fixed list to write even if another thread changes historicalRecords
        // during the write.
        synchronized (model.dataLock) {
            records = new ArrayList(model.historicalRecords);
        }
        try (FileOutputStream out = model.appContext.openFileOutput(model.historyFileName, Context.MODE_PRIVATE)) {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, ReadHistoryTask.TAG_RECORDS);
            for (Object item : records) {
                HistoryRecord record = (HistoryRecord) item;
                serializer.startTag(null, ReadHistoryTask.TAG_RECORD);
                // flattenToString pairs with unflattenFromString on reading, and String.valueOf of
                // a float such as 0.95 parses back to the same value through Float.parseFloat.
                serializer.attribute(null, ReadHistoryTask.ATTRIBUTE_ACTIVITY, record.componentName.flattenToString());
                serializer.attribute(null, ReadHistoryTask.ATTRIBUTE_TIME, String.valueOf(record.time));
                serializer.attribute(null, ReadHistoryTask.ATTRIBUTE_WEIGHT, String.valueOf(record.weight));
                serializer.endTag(null, ReadHistoryTask.TAG_RECORD);
            }
            serializer.endTag(null, ReadHistoryTask.TAG_RECORDS);
            serializer.endDocument();
        } catch (IOException e) {
            Log.e(ActivityHistoryModel.TAG, "Error writing history file " + model.historyFileName, e);
        }
    }
}
