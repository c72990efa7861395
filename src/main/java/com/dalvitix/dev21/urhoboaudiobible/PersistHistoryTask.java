/*
 * Copies the model's history list while holding the model's lock, then writes the copy as XML
 * outside the lock, so the file I/O does not run under the lock. Element and attribute names come
 * from constants on ReadHistoryTask. Each record becomes one element carrying its activity
 * component, time and weight as strings. Write and close failures are swallowed, and the stream is
 * closed in every case once it has been opened.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Writes a snapshot of an ActivityChooserModel's history records to its history file. */
final class PersistHistoryTask implements Runnable {

    private final ActivityChooserModel model;

    PersistHistoryTask(ActivityChooserModel model, byte unused) {
        this.model = model;
    }

    @Override
    public void run() {
        List records;
        // The copy is a fixed snapshot: records added to the model after this block are not in
        // this write.
        synchronized (model.lock) {
            records = new ArrayList(model.historyRecords);
        }
        FileOutputStream out = null;
        try {
            // MODE_PRIVATE replaces any existing history file rather than appending to it.
            out = model.context.openFileOutput(model.historyFileName, Context.MODE_PRIVATE);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, ReadHistoryTask.TAG_HISTORICAL_RECORDS);
            for (int i = 0; i < records.size(); i++) {
                ActivityTimeWeight record = (ActivityTimeWeight) records.get(i);
                serializer.startTag(null, ReadHistoryTask.TAG_HISTORICAL_RECORD);
                // flattenToString gives the component as a single string.
                serializer.attribute(null, ReadHistoryTask.ATTRIBUTE_ACTIVITY, record.activity.flattenToString());
                serializer.attribute(null, ReadHistoryTask.ATTRIBUTE_TIME, String.valueOf(record.time));
                serializer.attribute(null, ReadHistoryTask.ATTRIBUTE_WEIGHT, String.valueOf(record.weight));
                serializer.endTag(null, ReadHistoryTask.TAG_HISTORICAL_RECORD);
            }
            serializer.endTag(null, ReadHistoryTask.TAG_HISTORICAL_RECORDS);
            serializer.endDocument();
        } catch (IOException e) {
            // The history is kept in memory; the next choice writes it again.
        } finally {
            // out is still null when openFileOutput itself threw.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // The file is as complete as it got.
                }
            }
        }
    }
}
