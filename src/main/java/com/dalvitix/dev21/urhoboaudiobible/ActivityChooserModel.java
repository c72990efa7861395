/*
 * Keeps one shared model per history file name that lists the activities able to handle an intent,
 * ranks them against a history of past choices, and notifies DataSetObservable observers when the
 * list changes. getInstance creates or returns the model and, on first use, queues ReadHistoryTask
 * on a single background thread. chooseActivity and recordChoice add weighted history records;
 * each addition trims the history, queues PersistHistoryTask on the same thread and re-ranks. The
 * activity list, the history and the state flags are guarded by lock, and the registry by
 * sRegistryLock. addHistoricalRecord throws IllegalStateException unless getInstance has already
 * queued the history read.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ActivityChooserModel extends DataSetObservable {
    final Context context;
    // Registry of data models keyed by history filename.
    private static final Map sRegistries = new HashMap();
    // Guards access to the registry.
    private static final Object sRegistryLock = new Object();
    static final String TAG = ActivityChooserModel.class.getSimpleName();
    /**
     * Monitor for activities, historyRecords, intent and the dirty, pendingReload and historyRead
     * flags; getInstance takes it while holding sRegistryLock, so the two are taken in that order.
     */
    final Object lock = new Object();
    // Activities resolved for the current intent, ranked by the sorter.
    private final List activities = new ArrayList();
    // Records of past choices made by the user, each with a weight.
    final List historyRecords = new ArrayList();
    /**
     * Reorders activities against the history on each sortAndNotify; if it were null,
     * sortAndNotify would neither rank nor notify.
     */
    private HistorySorter sorter = new PlaylistRanker(this, (byte) 0);
    private Intent intent;
    private ActivityFilter filter;
    /**
     * Most history records kept; trimHistory drops the oldest ones beyond this count.
     */
    private int historySize = 50;
    /**
     * Created in the constructor with new Handler(), so it is bound to the Looper of the thread
     * that first calls getInstance for this file name.
     */
    final Handler handler;

    /**
     * One thread shared by every model, so history reads and writes run one at a time in the order
     * they are queued.
     */
    private static final Executor sExecutor = Executors.newSingleThreadExecutor();

    /**
     * Starts true so the first getInstance queues a read; set true again whenever a write is
     * queued.
     */
    private boolean pendingReload = true;
    final String historyFileName;
    /**
     * Set only by getInstance when it handles the first read; until then addHistoricalRecord
     * refuses every record.
     */
    private boolean historyRead = false;

    /**
     * Set to true whenever the historical records change, and reset back to false
     * whenever historical data is scheduled to be written to persistent storage.
     */
    boolean dirty = true;

    public static ActivityChooserModel getInstance(Context context, String historyFileName) {
        synchronized (sRegistryLock) {
            ActivityChooserModel dataModel = (ActivityChooserModel) sRegistries.get(historyFileName);
            if (dataModel == null) {
                dataModel = new ActivityChooserModel(context, historyFileName);
                sRegistries.put(historyFileName, dataModel);
            }
            synchronized (dataModel.lock) {
                // Both flags start true, so the first call for a file name queues a read; after a
                // write is queued dirty stays false, so later calls do not read again unless dirty
                // is set.
                if (dataModel.pendingReload && dataModel.dirty) {
                    dataModel.pendingReload = false;
                    dataModel.historyRead = true;
                    // With an empty or null file name historyRead is still set, so records can be
                    // added, but no file is read.
                    if (!TextUtils.isEmpty(dataModel.historyFileName)) {
                        sExecutor.execute(new ReadHistoryTask(dataModel, (byte) 0));
                    }
                }
            }
            return dataModel;
        }
    }

    private ActivityChooserModel(Context context, String historyFileName) {
        this.handler = new Handler();
        // Holding the application context keeps the static registry from retaining a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        // Example: "share_history" becomes "share_history.xml", while "a.xml", "" and null are
        // kept as given.
        if (!TextUtils.isEmpty(historyFileName) && !historyFileName.endsWith(".xml")) {
            this.historyFileName = historyFileName + ".xml";
        } else {
            this.historyFileName = historyFileName;
        }
    }

    public final void setIntent(Intent intent) {
        synchronized (this.lock) {
            // Reference comparison: passing the same Intent object again does nothing, even if its
            // contents changed.
            if (this.intent != intent) {
                this.intent = intent;
                this.activities.clear();
                if (this.intent != null) {
                    List resolveInfos = this.context.getPackageManager().queryIntentActivities(this.intent, 0);
                    int j = resolveInfos.size();

                    for (int i = 0; i < j; ++i) {
                        ResolveInfo resolveInfo = (ResolveInfo) resolveInfos.get(i);
                        this.activities.add(new WeightedResolveInfo(this, resolveInfo));
                    }
                    // If the query finds no activities, sortAndNotify does nothing, so observers
                    // are not told about the now empty list.
                    sortAndNotify();
                } else {
                    this.notifyChanged();
                }
            }
        }

    }

    public final ResolveInfo getActivity(int activityIndex) {
        synchronized (this.lock) {
            // Throws IndexOutOfBoundsException for an index outside 0 to getActivityCount() - 1.
            WeightedResolveInfo chosenActivity = (WeightedResolveInfo) this.activities.get(activityIndex);
            return chosenActivity.resolveInfo;
        }
    }

    public final int getActivityIndex(ResolveInfo activity) {
        List activities = this.activities;
        int activityCount = activities.size();

        for (int i = 0; i < activityCount; ++i) {
            WeightedResolveInfo currentActivity = (WeightedResolveInfo) activities.get(i);
            // Matches by object identity, so only ResolveInfo objects taken from this model are
            // found.
            if (currentActivity.resolveInfo == activity) {
                return i;
            }
        }
        return -1;
    }

    public final Intent chooseActivity(int activityIndex) {
        WeightedResolveInfo chosenActivity = (WeightedResolveInfo) this.activities.get(activityIndex);
        ComponentName chosenName = new ComponentName(chosenActivity.resolveInfo.activityInfo.packageName,
                chosenActivity.resolveInfo.activityInfo.name);
        // Construct a new Intent with the selected activity's ComponentName
        Intent choiceIntent = new Intent(this.intent);
        choiceIntent.setComponent(chosenName);
        // The filter gets its own copy, so changes it makes do not reach the returned Intent; a
        // filtered choice returns null and records no history.
        if (this.filter != null) {
            // Let the filter decide whether to continue.
            boolean doesNotQualify = this.filter.isFiltered(this, new Intent(choiceIntent));
            if (doesNotQualify) {
                return null;
            }
        }
        // Record the chosen activity with a weight of 1.
        ActivityTimeWeight historicalRecord = new ActivityTimeWeight(chosenName,
                System.currentTimeMillis(), 1.0F);
        // Adding the record re-ranks the list, so indexes held by callers may point at other
        // activities afterwards.
        this.addHistoricalRecord(historicalRecord);
        return choiceIntent;
    }

    /**
     * Returns the default activity, i.e. the resolve info with the greatest
     * rank. The method returns null if there are no activities.
     *
     * @return The default activity or <code>null</code>.
     */
    public final ResolveInfo getDefaultActivity() {
        synchronized (this.lock) {
            if (!this.activities.isEmpty()) {
                WeightedResolveInfo opt = (WeightedResolveInfo) this.activities.get(0);
                return opt.resolveInfo;
            } else {
                return null;
            }
        }
    }

    /**
     * Records a choice of the given activity, weighted so that it ranks above the
     * current default activity.
     *
     * @param activityIndex The index of the chosen activity in the current list of activities.
     */
    public final void recordChoice(int activityIndex) {
        WeightedResolveInfo activity = (WeightedResolveInfo) activities.get(activityIndex);
        WeightedResolveInfo defaultitem = (WeightedResolveInfo)activities.get(0);
        // Example: default weight 3.0 and chosen weight 1.0 give 3.0 - 1.0 + 5.0 = 7.0; choosing
        // the default itself gives 5.0.
        float weight = defaultitem != null ? defaultitem.weight - activity.weight + 5.0F : 1.0F;
        ComponentName chosenName = new ComponentName(activity.resolveInfo.activityInfo.packageName,
                activity.resolveInfo.activityInfo.name);
        ActivityTimeWeight historicalRecord = new ActivityTimeWeight(chosenName,
                System.currentTimeMillis(), weight);
        addHistoricalRecord(historicalRecord);
    }

    public final void setActivityFilter(ActivityFilter filter) {
        this.filter = filter;
    }

    public final int getActivityCount() {
        synchronized (lock) {
            return this.activities.size();
        }
    }

    private boolean addHistoricalRecord(ActivityTimeWeight historicalRecord) {
        synchronized (this.lock) {
            // ArrayList.add returns true, so the rest runs for every record.
            boolean added = this.historyRecords.add(historicalRecord);

            if (added) {
                this.dirty = true;
                // Trimming first means each queued write finds at most historySize records.
                this.trimHistory();
                synchronized (this.lock) {
                    if (!this.historyRead) {
                        throw new IllegalStateException("No preceding call to #readHistoricalData");
                    }
                    if (this.dirty) {
                        // Clearing dirty while setting pendingReload keeps the next getInstance
                        // from reading the file back over the new records; the write itself runs
                        // later on sExecutor.
                        this.dirty = false;
                        this.pendingReload = true;
                        if (!TextUtils.isEmpty(this.historyFileName)) {
                            sExecutor.execute(new PersistHistoryTask(this, (byte) 0));
                        }
                    }
                }

                this.sortAndNotify();
            }
            return added;
        }
    }

    final void sortAndNotify() {
        synchronized (this.lock) {
            // With no activities, neither ranking nor notification happens.
            if (this.sorter != null && !this.activities.isEmpty()) {
                HistorySorter ranker = this.sorter;
                Intent originatingIntent = this.intent;
                // The sorter gets a read-only view of the history, so it can reorder activities
                // but not change the records.
                ranker.rank(this.activities, Collections.unmodifiableList(this.historyRecords));
                this.notifyChanged();
            }
        }
    }

    /**
     * Called with lock held. Example: with 53 records and historySize 50, pruneCount is 3 and the
     * three oldest, at the front of the list, are removed.
     */
    final void trimHistory() {
        List historicalRecords = this.historyRecords;
        int pruneCount = historicalRecords.size() - this.historySize;
        if (pruneCount <= 0) {
            return;
        }
        this.dirty = true;

        for (int i = 0; i < pruneCount; ++i) {
            historicalRecords.remove(0);
        }
    }

}
