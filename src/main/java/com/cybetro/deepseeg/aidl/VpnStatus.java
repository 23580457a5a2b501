/*
 * Carries one :vpn status snapshot across the binder as a Parcelable. The int, two strings and
 * long are written and read back in the same order. Both the writer and the private Parcel
 * constructor must change together.
 */
package com.cybetro.deepseeg.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/** A snapshot of the :vpn service's state: 0 stopped, 1 starting, 2 running, 3 stopping, 4 failed. */
public final class VpnStatus implements Parcelable {
    public final int state;
    public final String nodeName;
    public final String errorMessage;
    public final long timestampMs;

    public VpnStatus(int state, String nodeName, String errorMessage, long timestampMs) {
        this.state = state;
        this.nodeName = nodeName;
        this.errorMessage = errorMessage;
        this.timestampMs = timestampMs;
    }

    private VpnStatus(Parcel in) {
        // Left-to-right argument evaluation matches the write order: state, nodeName,
        // errorMessage, timestampMs.
        this(in.readInt(), in.readString(), in.readString(), in.readLong());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(state);
        dest.writeString(nodeName);
        dest.writeString(errorMessage);
        dest.writeLong(timestampMs);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    public static final Creator<VpnStatus> CREATOR = new Creator<VpnStatus>() {
        @Override
        public VpnStatus createFromParcel(Parcel in) {
            return new VpnStatus(in);
        }

        @Override
        public VpnStatus[] newArray(int size) {
            return new VpnStatus[size];
        }
    };
}
