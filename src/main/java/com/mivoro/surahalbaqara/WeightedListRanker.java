/*
 * Scores ResolveWeight entries from history records and then sorts them. onListsLoaded resets each
 * entry's weight to 0 and indexes the entries by package name. Walking the history from its end,
 * it adds each matching record's weight times a factor that starts at 1. It ends with
 * Collections.sort, which orders the caller's list in place by ResolveWeight's natural order.
 */
package com.mivoro.surahalbaqara;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Referenced classes of package com.mivoro.surahalbaqara:
//            ActivityHistoryModel, PlaylistsListener, ResolveWeight, HistoryRecord

final class WeightedListRanker
    implements PlaylistsListener
{

    /**
     * Maps package name to entry; it is cleared and rebuilt on every call.
     */
    private final Map scores;
    final ActivityHistoryModel model;

    WeightedListRanker(ActivityHistoryModel activityhistorymodel)
    {
        model = activityhistorymodel;
        scores = new HashMap();
    }

    /**
     * The byte argument is ignored; this constructor behaves exactly like the one-argument form.
     */
    WeightedListRanker(ActivityHistoryModel activityhistorymodel, byte byte0)
    {
        this(activityhistorymodel);
    }

    public final void onListsLoaded(List list, List list1)
    {
        float f = 1.0F;
        Map map = scores;
        map.clear();
        int i = 0;
        for (int j = list.size(); i < j; i++)
        {
            ResolveWeight resolveweight = (ResolveWeight)list.get(i);
            resolveweight.weight = 0.0F;
            // Entries that share a package name collapse to the last one put, so only that entry
            // gains history weight and the earlier ones stay at 0.
            map.put(resolveweight.resolveInfo.activityInfo.packageName, resolveweight);
        }

        // newer records count more; each older one is damped by 0.95
        for (int k = -1 + list1.size(); k >= 0; k--)
        {
            HistoryRecord historyrecord = (HistoryRecord)list1.get(k);
            ResolveWeight resolveweight1 = (ResolveWeight)map.get(historyrecord.componentName.getPackageName());
            if (resolveweight1 != null)
            {
                resolveweight1.weight = f * historyrecord.weight + resolveweight1.weight;
                // The factor shrinks only on a match, so records with no entry do not lower later
                // scores. For example, if the last record has weight 2 and an earlier one has
                // weight 1, both for package A, then A scores 2 + 0.95 × 1 = 2.95.
                f *= 0.95F;
            }
        }

        Collections.sort(list);
    }
}
