/*
 * Rebuilds SlidingPanel$SavedState objects from a parcel and makes arrays of that type, as
 * Parcelable.Creator requires for restoring view state.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.os.Parcel;
import android.os.Parcelable;

/** Parcelable creator of SlidingPanel$SavedState. */
final class SavedStateCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel parcel) {
        return new SlidingPanel$SavedState(parcel, (byte) 0);
    }

    @Override
    public Object[] newArray(int size) {
        return new SlidingPanel$SavedState[size];
    }
}
