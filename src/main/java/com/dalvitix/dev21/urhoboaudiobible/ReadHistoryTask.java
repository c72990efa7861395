package com.dalvitix.dev21.urhoboaudiobible;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an ActivityChooserModel's history file (in the files directory) into its history records,
 * then re-sorts the model on its handler's thread.
 */
final class ReadHistoryTask implements Runnable {

    static final String TAG_HISTORICAL_RECORDS = "historical-records";
    static final String TAG_HISTORICAL_RECORD = "historical-record";
    static final String ATTRIBUTE_ACTIVITY = "activity";
    static final String ATTRIBUTE_TIME = "time";
    static final String ATTRIBUTE_WEIGHT = "weight";

    private final ActivityChooserModel model;

    ReadHistoryTask(ActivityChooserModel model, byte unused) {
        this.model = model;
    }

    @Override
    public void run() {
        List records = new ArrayList();
        FileInputStream in;
        try {
            in = model.context.openFileInput(model.historyFileName);
        } catch (FileNotFoundException e) {
            // No choice has been recorded yet.
            return;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            int type = parser.next();
            while (type != XmlPullParser.END_DOCUMENT && type != XmlPullParser.START_TAG) {
                type = parser.next();
            }
            if (!TAG_HISTORICAL_RECORDS.equals(parser.getName())) return;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG && TAG_HISTORICAL_RECORD.equals(parser.getName())) {
                    records.add(new ActivityTimeWeight(parser.getAttributeValue(null, ATTRIBUTE_ACTIVITY),
                            Long.parseLong(parser.getAttributeValue(null, ATTRIBUTE_TIME)),
                            Float.parseFloat(parser.getAttributeValue(null, ATTRIBUTE_WEIGHT))));
                }
            }
        } catch (XmlPullParserException e) {
            // An unreadable file counts as no history.
            return;
        } catch (IOException e) {
            return;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // Nothing is left to read.
            }
        }
        synchronized (model.lock) {
            // Choices recorded while the file was read are newer, so the file's records go first.
            model.historyRecords.addAll(0, records);
            model.trimHistory();
        }
        model.handler.post(new Runnable() {
            @Override
            public void run() {
                model.sortAndNotify();
            }
        });
    }
}
