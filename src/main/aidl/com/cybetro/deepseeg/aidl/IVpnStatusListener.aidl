package com.cybetro.deepseeg.aidl;

import com.cybetro.deepseeg.aidl.NodeInfo;
import com.cybetro.deepseeg.aidl.VpnStatus;

/** Callbacks from the :vpn service: status changes, traffic rates (bytes/s), errors and node switches. */
interface IVpnStatusListener {
    void onStatusChanged(in VpnStatus status);
    void onTrafficUpdate(long uploadBps, long downloadBps);
    void onError(int code, String message);
    void onNodeSwitched(in NodeInfo node, int latencyMs);
}
