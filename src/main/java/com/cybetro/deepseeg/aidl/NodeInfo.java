/*
 * Carries one proxy node across the binder as a Parcelable. writeToParcel writes the four strings
 * and then the int, and the private Parcel constructor reads them back in exactly that order. Any
 * added or reordered field must change both places together.
 */
package com.cybetro.deepseeg.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/** A proxy node as the :vpn service reports it. latencyMs is -1 when unknown. */
public final class NodeInfo implements Parcelable {
    public final String id;
    public final String name;
    public final String type;
    public final String server;
    public final int latencyMs;

    public NodeInfo(String id, String name, String type, String server, int latencyMs) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.server = server;
        this.latencyMs = latencyMs;
    }

    private NodeInfo(Parcel in) {
        // Java evaluates arguments left to right, so the four readString calls fill id, name, type
        // and server in write order.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(server);
        dest.writeInt(latencyMs);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    public static final Creator<NodeInfo> CREATOR = new Creator<NodeInfo>() {
        @Override
        public NodeInfo createFromParcel(Parcel in) {
            return new NodeInfo(in);
        }

        @Override
        public NodeInfo[] newArray(int size) {
            return new NodeInfo[size];
        }
    };
}
