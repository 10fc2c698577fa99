/*
 * Pairs a ResolveInfo with a float weight so that lists of them can be sorted with the highest
 * weight first, for non-negative weights.
 */
package com.mivoro.surahalbaqara;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

public final class ResolveWeight implements Comparable {
    final ActivityHistoryModel sorter;

    public final ResolveInfo resolveInfo;

    public float weight;

    public ResolveWeight(ActivityHistoryModel model, ResolveInfo resolveInfo) {
        this.sorter = model;
        this.resolveInfo = resolveInfo;
    }

    @Override
    public final int compareTo(Object obj) {
        // Raw float bits keep value order for non-negative floats. With this entry at 2.0 and the
        // other at 1.0 the result is negative, so this entry sorts first.
        return Float.floatToIntBits(((ResolveWeight) obj).weight) - Float.floatToIntBits(this.weight);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Equality and the hash use only the weight bits, so two entries with different
        // ResolveInfo but the same weight compare as equal.
        if (obj != null && getClass() == obj.getClass() && Float.floatToIntBits(this.weight) == Float.floatToIntBits(((ResolveWeight) obj).weight)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Float.floatToIntBits(this.weight) + 31;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("resolveInfo:").append(this.resolveInfo.toString());
        // BigDecimal prints the float's exact binary value, so 0.1f appears with many more digits
        // than 0.1.
        sb.append("; weight:").append(new BigDecimal(this.weight));
        sb.append("]");
        return sb.toString();
    }
}
