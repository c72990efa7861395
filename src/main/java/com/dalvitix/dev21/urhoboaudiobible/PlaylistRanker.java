/*
 * Ranks chooser activities by how often and how recently their packages appear in the history.
 * Each call resets every weight to 0 and maps package name to entry. It then adds history weights
 * with a decay so newer records count more, and sorts the list in place by the entries' natural
 * ordering.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PlaylistRanker
  implements HistorySorter
{
  final ActivityChooserModel host;
  /**
   * Reused across calls and cleared on each one. If two activities share a package, only the later
   * one in the list receives history weight.
   */
  private final Map mPackageNameToActivityMap = new HashMap();
  
  private PlaylistRanker(ActivityChooserModel model)
  {
    this.host = model;
  }
  
  PlaylistRanker(ActivityChooserModel model, byte unused)
  {
    this(model);
  }
  
  @Override
  public final void rank(List activities, List history)
  {
    Map packageToActivity = this.mPackageNameToActivityMap;
    packageToActivity.clear();
    int count = activities.size();
    for (int i = 0; i < count; i++)
    {
      WeightedResolveInfo info = (WeightedResolveInfo)activities.get(i);
      info.weight = 0.0F;
      packageToActivity.put(info.resolveInfo.activityInfo.packageName, info);
    }
    // Walk the history from newest to oldest; each matched entry counts less than the one before.
    float f = 1.0F;
    // Example: three matching records of weight 1, newest first, give 1 + 0.95 + 0.9025 = 2.8525.
    // A record whose package is not in the list adds nothing and does not decay the factor.
    for (int i = history.size() - 1; i >= 0; i--)
    {
      ActivityTimeWeight record = (ActivityTimeWeight)history.get(i);
      WeightedResolveInfo info = (WeightedResolveInfo)packageToActivity.get(record.activity.getPackageName());
      if (info != null) {
        info.weight += record.weight * f;
        f *= 0.95F;
      }
    }
    // The resulting order comes from WeightedResolveInfo's compareTo.
    Collections.sort(activities);
  }
}
