package com.mivoro.surahalbaqara;

import android.content.ComponentName;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a model's history file on the background executor and puts the records it holds before
 * any chosen since, then lets the model tell its observers on the model's own thread.
 */
final class ReadHistoryTask implements Runnable {
    static final String TAG_RECORDS = "historical-records";
    static final String TAG_RECORD = "historical-record";
    static final String ATTRIBUTE_ACTIVITY = "activity";
    static final String ATTRIBUTE_TIME = "time";
    static final String ATTRIBUTE_WEIGHT = "weight";

    private final ActivityHistoryModel model;

    ReadHistoryTask(ActivityHistoryModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        final List records = new ArrayList();
        try (FileInputStream in = model.appContext.openFileInput(model.historyFileName)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && TAG_RECORD.equals(parser.getName())) {
                    records.add(new HistoryRecord(
                            ComponentName.unflattenFromString(parser.getAttributeValue(null, ATTRIBUTE_ACTIVITY)),
                            Long.parseLong(parser.getAttributeValue(null, ATTRIBUTE_TIME)),
                            Float.parseFloat(parser.getAttributeValue(null, ATTRIBUTE_WEIGHT))));
                }
            }
        } catch (FileNotFoundException e) {
            // No choice has been saved under this name yet.
            return;
        } catch (IOException | XmlPullParserException e) {
            Log.e(ActivityHistoryModel.TAG, "Error reading history file " + model.historyFileName, e);
            return;
        }
        synchronized (model.dataLock) {
            // The file's records are older than any chosen while it was being read.
            model.historicalRecords.addAll(0, records);
            model.trimHistory();
        }
        model.handler.post(model::notifyObserver);
    }
}
