/*
 * Enumerates licence states, each flagged active or not, and passes a state across Binder by
 * writing its constant name and reading it back with valueOf.
 */
package com.norrelio.adapi;

import android.os.Parcel;
import android.os.Parcelable;

public enum LicenseState implements Parcelable {
    UNKNOWN(false),
    TRIAL(false),
    ACTIVATING(false),
    ACTIVATED(true),
    RENEWING(true),
    EXPIRED(false);

    public static final Creator<LicenseState> CREATOR =
            new Creator<LicenseState>() {
                @Override
                public final LicenseState createFromParcel(Parcel in) {
                    String name = in.readString();
                    if (name != null) {
                        try {
                            return LicenseState.valueOf(name);
                        } catch (IllegalArgumentException e) {}
                    }
                    // A null string, or a name valueOf does not know such as a renamed constant,
                    // yields UNKNOWN instead of throwing.
                    return UNKNOWN;
                }

                @Override
                public final LicenseState[] newArray(int size) {
                    return new LicenseState[size];
                }
            };
    /**
     * True only for ACTIVATED and RENEWING.
     */
    public final boolean active;

    private LicenseState(boolean active) {
        this.active = active;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeString(this.name());
    }

    @Override
    public final int describeContents() {
        return 0;
    }
}
