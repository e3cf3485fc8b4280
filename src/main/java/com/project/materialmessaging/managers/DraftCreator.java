/*
 * Parcelable creator that rebuilds a DraftsManager.Draft from a Parcel and allocates typed Draft
 * arrays for the framework.
 */
package com.project.materialmessaging.managers;

import android.os.Parcel;
import android.os.Parcelable;

final class DraftCreator implements Parcelable.Creator {
    public DraftsManager.Draft createFromParcel(Parcel parcel) {
        return new DraftsManager.Draft(parcel);
    }

    public DraftsManager.Draft[] newArray(int size) {
        return new DraftsManager.Draft[size];
    }
}
