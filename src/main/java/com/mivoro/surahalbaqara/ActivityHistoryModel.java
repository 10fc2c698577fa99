package com.mivoro.surahalbaqara;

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

/// <summary>
/// Manages the activities that can handle an Intent and the history of the
/// user's choices among them.
/// </summary>
/// <remarks>
/// <para>
/// The history is kept in a private XML file whose name is given to
/// {@link #getInstance(Context, String)}.
/// </para>
/// <para>
/// Note: You should always obtain an {@link ActivityHistoryModel} using
/// {@link #getInstance(Context, String)}; one instance is kept per
/// history file name.
/// </para>
/// </remarks>
class ActivityHistoryModel extends DataSetObservable {

    /// <summary>
    /// Receives the activities and the history whenever the model changes.
    /// </summary>
    private PlaylistsListener dataObserver = new WeightedListRanker(this);

    /// <summary>
    /// Number of historical records retained; older records are trimmed to this limit.
    /// </summary>
    private int historyLimit = 50;

    static final String TAG = ActivityHistoryModel.class.getSimpleName();

    /**
     * sLock guards sInstances; dataLock guards each instance's lists and flags.
     */
    private static final Object sLock = new Object();

    final Context appContext;

    final Object dataLock = new Object();

    /// <summary>
    /// Resolved activities matching the current Intent.
    /// </summary>
    private final List activities = new ArrayList();

    /// <summary>
    /// Past selections, read from and written to the history file on a background thread.
    /// </summary>
    final List historicalRecords = new ArrayList();

    /**
     * Keyed by the name as passed, before ".xml" is added, so "a" and "a.xml" get separate
     * instances that share one file.
     */
    private static final Map sInstances = new HashMap();

    /// <summary>
    /// Background executor that reads and writes the history file.
    /// </summary>
    private static final Executor sExecutor = Executors.newSingleThreadExecutor();

    /// <summary>
    /// File in which the historical records are persisted.
    /// </summary>
    final String historyFileName;

    /// <summary>
    /// The Intent used to query PackageManager for matching Activities.
    /// </summary>
    private Intent intent;

    /// <summary>
    /// Set to true when there are changes not yet saved to disk.
    /// </summary>
    boolean needsPersist = true;

    /// <summary>
    /// Whether the history file should be read on the next getInstance call.
    /// </summary>
    private boolean needsReadHistory = true;

    /// <summary>
    /// Set once reading the history file has been started.
    /// </summary>
    private boolean historyRead = false;

    /**
     * Handler() binds to the looper of the creating thread, so the first getInstance for a name
     * must run on a thread with a Looper.
     */
    final Handler handler = new Handler();

    private ActivityHistoryListener listener;

    /// Private constructor. To create an instance, callers should use
    /// {@link #getInstance(android.content.Context, String)}. A ".xml"
    /// suffix is appended to a non-empty file name that lacks it.
    private ActivityHistoryModel(Context context, String historyFileName) {

        // Holding the application context keeps the shared instance from retaining an Activity.
        appContext = context.getApplicationContext();

        // Example: "history" becomes "history.xml" and "history.xml" is kept. A null or empty name
        // is kept, and then no read or write is ever queued.
        if (TextUtils.isEmpty(historyFileName) || historyFileName.endsWith(".xml")) {
            this.historyFileName = historyFileName;
        } else {
            this.historyFileName = historyFileName + ".xml";
        }
    }

    public static ActivityHistoryModel getInstance(Context context, String historyFileName) {
        synchronized (sLock) {
            //Instances are shared by history file name, creating a new one if needed.
            ActivityHistoryModel identity = (ActivityHistoryModel) sInstances.get(historyFileName);
            if (identity == null) {
                identity = new ActivityHistoryModel(context, historyFileName);
                sInstances.put(historyFileName, identity);
            }
            // Lock order is sLock, then dataLock.
            synchronized (identity.dataLock) {
                // Both flags start true, so the first call for a name queues the read. historyRead
                // is set even for an empty name, which lets records be added.
                if (identity.needsReadHistory && identity.needsPersist) {
                    //Load persisted history from disk asynchronously.
                    identity.needsReadHistory = false;
                    identity.historyRead = true;
                    if (!TextUtils.isEmpty(identity.historyFileName)) {
                        // The single-thread executor runs reads and writes for all instances one
                        // at a time, in submission order.
                        sExecutor.execute(new ReadHistoryTask(identity));
                    }
                }
            }
            return identity;
        }//synchronized
    }//getInstance()

    /// Passes the activities and the history to the observer and notifies
    /// registered observers, if there are any activities.
    final void notifyObserver() {
        synchronized (dataLock) {
            // Nothing is delivered or notified while the activity list is empty, even if history
            // changed.
            if (dataObserver != null && !activities.isEmpty()) {
                // The observer gets a read-only view of the live list, not a copy.
                dataObserver.onListsLoaded(activities, Collections.unmodifiableList(historicalRecords));
                notifyChanged();
            }
        }//synchronized
    }//notifyObserver()

    /// Trims the list of historical records according to {@link #historyLimit}.
    /// Removes oldest records first.
    final void trimHistory() {
        final List list = historicalRecords;
        // Example: a limit of 50 with 53 records gives extra 3, and indexes 0 to 2, the oldest,
        // are removed. The method takes no lock; its caller holds dataLock.
        int extra = list.size() - historyLimit;
        if (extra <= 0)
            return;

        needsPersist = true;

        //Remove from the front (oldest records) to honor the history limit.
        for (int i = 0; i < extra; i++) {
            list.remove(0);
        }
    }//trimHistory()

    /// Marks the model as having unsaved changes.
    static boolean markNeedsPersist(ActivityHistoryModel model) {
        // Always returns true.
        model.needsPersist = true;
        return true;
    }//markNeedsPersist()

    /// Returns the number of resolved activities.
    public final int getActivityCount() {
        synchronized (dataLock) {
            return activities.size();
        }
    }//getActivityCount()

    /// Returns the index of the matching ResolveInfo in the activities list, or -1.
    public final int getActivityIndex(ResolveInfo info) {
        final List activities = this.activities;
        final int activityCount = activities.size();
        for (int i = 0; i < activityCount; i++) {
            final ResolveWeight activityWeight = (ResolveWeight) activities.get(i);
            // Compares by reference, so only a ResolveInfo from this model's own list matches; an
            // equal copy gives -1.
            if (activityWeight.resolveInfo == info) {
                return i;
            }
        }//for
        return -1;
    }//getActivityIndex()

    /// Returns the ResolveInfo at the given index.
    public final ResolveInfo getActivity(int index) {
        synchronized (dataLock) {
            // An index outside the list throws IndexOutOfBoundsException.
            return ((ResolveWeight) activities.get(index)).resolveInfo;
        }
    }//getActivity()


    /// Sets the reference Intent. This Intent is used to match the set of
    /// possible activities for which the preferences will be applied.
    public final void setIntent(Intent newIntent) {
        synchronized (dataLock) {
            // Reference check: the same Intent object keeps the list, while a new but equal Intent
            // queries again.
            if (intent == newIntent)
                return;
            intent = newIntent;
            //Clear out the ResolveInfo list so that no stale data is referenced.
            activities.clear();

            if (intent != null) {
                //Query PackageManager for all activities that can handle the given Intent.
                final List resolveInfos = appContext.getPackageManager().queryIntentActivities(intent, 0);
                final int resolveInfoCount = resolveInfos.size();

                for (int i = 0; i < resolveInfoCount; i++) {
                    final ResolveInfo resolveInfo = (ResolveInfo) resolveInfos.get(i);
                    activities.add(new ResolveWeight(this, resolveInfo));
                }

                notifyObserver();
            } else {
                // With a null intent the list stays empty, so notifyChanged is called directly
                // because notifyObserver skips empty lists.
                notifyChanged();
            }
        }
    }//setIntent()

    /// Sets a listener for activity selections that the user has made.
    public final void setListener(ActivityHistoryListener callback) {
        listener = callback;
    }

    /// <para>
    /// Builds an explicit Intent for the selected activity and records the
    /// choice in the history. If a listener is set, it is asked first and
    /// may cancel the choice.
    /// </para>
    ///
    /// @see android.content.Intent#setComponent(android.content.ComponentName)
    /// @see android.content.pm.ResolveInfo#activityInfo
    public final Intent chooseActivity(int positionIntoActivities) {
        final ResolveWeight resolveWeightied;
        final ComponentName activityClass;
        final Intent selectedIntent;
        synchronized (dataLock) {
            // The position must be a valid index into the current list.
            resolveWeightied = (ResolveWeight) activities.get(positionIntoActivities);
            //Build an explicit Intent targeting the selected activity.
            activityClass =
                    new ComponentName(resolveWeightied.resolveInfo.activityInfo.packageName, resolveWeightied.resolveInfo.activityInfo.name);
            selectedIntent = new Intent(intent);
        }
        selectedIntent.setComponent(activityClass);
        //If the listener returns true, null is returned and the choice is not recorded.
        if (listener != null) {
            // A true result cancels the choice, and nothing is recorded.
            if (listener.onChooseActivity()) {
                return null;
            }
        }
        // Each choice adds a record of weight 1.0 stamped with the current time.
        addHistoricalRecord(new HistoryRecord(activityClass, System.currentTimeMillis(), 1.0F));
        return selectedIntent;
    }

    /// <para>
    /// Gets the default activity, the first one in the list, or null if there is none.
    /// </para>
    public final ResolveInfo getDefaultActivity() {
        synchronized (dataLock) {
            if (!activities.isEmpty())
                return ((ResolveWeight) activities.get(0)).resolveInfo;
            return null;
        }
    }

    /// Sets the default activity. The default activity is set by adding a
    /// historical record with a weight high enough to set the activity to the
    /// top of the list returned by {@link #getActivity(int)}.
    public final void recordSelection(int positionIntoActivities) {
        final ResolveWeight positionWeight;
        final ResolveWeight topWeight;
        synchronized (dataLock) {
            positionWeight = (ResolveWeight) activities.get(positionIntoActivities);
            topWeight = (ResolveWeight) activities.get(0);
        }

        //Set the weight for the historical record so that it is above the current first activity
        //by a margin of 5.0.
        float weight;
        if (topWeight != null) {
            // Example: a top weight of 3.0 and a chosen weight of 1.0 give 3.0 - 1.0 + 5.0 = 7.0.
            weight = topWeight.weight - positionWeight.weight + 5.0F;
        } else {
            weight = 1.0F;
        }

        final ComponentName activityClass
                = new ComponentName(positionWeight.resolveInfo.activityInfo.packageName,
                positionWeight.resolveInfo.activityInfo.name);
        addHistoricalRecord(new HistoryRecord(activityClass, System.currentTimeMillis(), weight));
    }//recordSelection()

    /// Adds a historical record (selection), trims the history, schedules
    /// saving it and notifies the observer. The history must have been read
    /// first.
    private boolean addHistoricalRecord(HistoryRecord record) {
        final boolean added;

        synchronized (dataLock) {
            // ArrayList.add returns true, so the trim, save and notify steps run on every call.
            added = historicalRecords.add(record);

            if (added) {
                needsPersist = true;

                // The history is trimmed before the write is queued and before observers are told.
                trimHistory();

                synchronized (dataLock) {
                    // historyRead is set only in getInstance, so a model whose read was never
                    // queued rejects records.
                    if (!historyRead) {
                        throw new IllegalStateException("No preceding call to #readHistoricalData");
                    }
                    //skip persist if already up to date
                    if (needsPersist) {
                        // Clearing needsPersist stops a second write from being queued for the
                        // same change.
                        needsPersist = false;
                        needsReadHistory = true;

                        //posts persistence to the executor so the caller never blocks on disk I/O.
                        if (!TextUtils.isEmpty(historyFileName)) {
                            sExecutor.execute(new WriteHistoryTask(this));
                        }
                    }
                }//persist block

                // The observer runs while dataLock is held.
                notifyObserver();
            }//if added
        }//synchronized

        return added;
    }//addHistoricalRecord()

}//ActivityHistoryModel class
