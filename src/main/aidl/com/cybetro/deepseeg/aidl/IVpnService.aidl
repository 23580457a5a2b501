package com.cybetro.deepseeg.aidl;

import com.cybetro.deepseeg.aidl.IVpnStatusListener;
import com.cybetro.deepseeg.aidl.NodeInfo;

/** The :vpn service. States: 0 stopped, 1 starting, 2 running, 3 stopping, 4 failed. */
interface IVpnService {
    int getStatus();
    int getLocalSocksPort();
    long getUploadBytes();
    long getDownloadBytes();
    NodeInfo getCurrentNode();
    int start(String configJson);
    int stop();
    int reloadNode(String outboundJson);
    /** timeoutMs: the per-node TCP connect timeout. */
    String urlTestAll(String outboundsJson, int timeoutMs);
    String parseOutbounds(String clientConfigJson);
    void registerListener(IVpnStatusListener listener);
    void unregisterListener(IVpnStatusListener listener);
}
