/*
 * Pairs a ResolveInfo with its owning ActivityChooserModel and a mutable float weight, and sorts
 * heavier entries first. equals, hashCode and compareTo all use only the weight. So two entries
 * for different activities with the same weight are equal and sort together.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

public final class WeightedResolveInfo
    implements Comparable
{

    // Orders by descending weight.
    @Override
    public final int compareTo(Object obj)
    {
        // Subtracts this weight's raw bits from the other's. For non-negative floats, the bit
        // patterns rise with the value. Example: this 2.0 against other 1.0 gives a negative
        // result, so 2.0 sorts first.
        return Float.floatToIntBits(((WeightedResolveInfo)obj).weight) - Float.floatToIntBits(weight);
    }

    @Override
    public final boolean equals(Object obj)
    {
        boolean flag = true;
        // A null, an object of another class or a different weight bit pattern gives false. The
        // same instance is always equal.
        if(this != obj)
        {
            if(obj == null)
                flag = false;
            else
            if(getClass() != obj.getClass())
                flag = false;
            else
            if(Float.floatToIntBits(weight) != Float.floatToIntBits(((WeightedResolveInfo)obj).weight))
                flag = false;
        }
        return flag;
    }

    @Override
    public final int hashCode()
    {
        // Uses the same bit pattern as equals, so equal weights always hash alike.
        return Float.floatToIntBits(weight) + 31;
    }

    @Override
    public final String toString()
    {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("[");
        stringbuilder.append((new StringBuilder("resolveInfo:")).append(resolveInfo.toString()).toString());
        // new BigDecimal(weight) prints the float's exact binary value, so 0.1f shows as a long
        // decimal, not "0.1".
        stringbuilder.append((new StringBuilder("; weight:")).append(new BigDecimal(weight)).toString());
        stringbuilder.append("]");
        return stringbuilder.toString();
    }

    public WeightedResolveInfo(ActivityChooserModel activitychoosermodel1, ResolveInfo resolveinfo)
    {
        super();
        owner = activitychoosermodel1;
        resolveInfo = resolveinfo;
    }

    public final ResolveInfo resolveInfo;
    /**
     * equals, hashCode and compareTo all read this field, so change it only while the object is
     * not inside a sorted or hashed collection.
     */
    public float weight;
    final ActivityChooserModel owner;
}
