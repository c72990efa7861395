/*
 * Immutable value holding an activity's component name, a long time and a float weight, with
 * field-by-field equality and a matching hash code. Two instances are equal when all three fields
 * match; a null activity equals only another null activity. toString prints the weight's exact
 * decimal value instead of its shortest float form.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;

import java.math.BigDecimal;

public final class ActivityTimeWeight {
	public final ComponentName activity;
	public final long time;
	public final float weight;
	
	public ActivityTimeWeight(final android.content.ComponentName a, final long t, final float w) {
		activity = a;
		time = t;
		weight = w;
	}
	
	public ActivityTimeWeight(final String flattenedName, final long t, final float w) {
		// ComponentName.unflattenFromString returns null for a string without a '/', so activity
		// may be null; equals and hashCode handle that.
		this(ComponentName.unflattenFromString(flattenedName), t, w);
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		ActivityTimeWeight other = (ActivityTimeWeight) obj;
		if (activity == null) {
			if (other.activity != null) return false;
		} else if (!activity.equals(other.activity)) return false;
		if (time != other.time) return false;
		// Comparing bit patterns makes NaN equal to NaN and keeps 0.0f and -0.0f apart, so equals
		// agrees with hashCode.
		if (Float.floatToIntBits(weight) != Float.floatToIntBits(other.weight)) return false;
		return true;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((activity == null) ? 0 : activity.hashCode());
		result = prime * result + (int) (time ^ (time >>> 32));
		result = prime * result + Float.floatToIntBits(weight);
		return result;
	}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append("; activity:").append(activity);
		builder.append("; time:").append(time);
		// new BigDecimal shows the float's exact value, for example 0.1f prints as
		// 0.100000001490116119384765625. NaN and infinities are printed with String.valueOf
		// because BigDecimal rejects them.
		builder.append("; weight:").append(Float.isNaN(weight) || Float.isInfinite(weight)
				? String.valueOf(weight) : new BigDecimal(weight).toString());
		builder.append("]");
		return builder.toString();
	}
}
