/*
 * Saved view state for SlidingPanel that adds a single int after the base class's state in the
 * parcel.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SlidingPanel$SavedState extends View.BaseSavedState {

    int value;

    private SlidingPanel$SavedState(Parcel parcel) {
        super(parcel);
        // Read at the same place writeToParcel writes it, after the base state.
        value = parcel.readInt();
    }

    /**
     * The byte parameter is ignored; this package-visible constructor only gives access to the
     * private one.
     */
    SlidingPanel$SavedState(Parcel parcel, byte unused) {
        this(parcel);
    }

    public void writeToParcel(Parcel parcel, int parcelFlags) {
        super.writeToParcel(parcel, parcelFlags);
        parcel.writeInt(value);
    }

    public static final Parcelable.Creator CREATOR = new SavedStateCreator();
}
