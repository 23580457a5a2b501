/*
 * Exposes the VPN service to bound clients through the AIDL interface. Status queries go straight
 * to DeepseegVpnService, while start, stop and reloadNode drive the box and then push the
 * resulting status to registered listeners. Listeners live in a RemoteCallbackList, and every
 * broadcast holds listenerLock so that no two beginBroadcast/finishBroadcast pairs overlap. A
 * main-looper traffic loop samples the service's byte counters and pushes rates to listeners. The
 * loop is started by start, by a successful reloadNode and by registerListener, and it ends itself
 * on the first tick that finds no listener.
 */
package com.cybetro.deepseeg.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;

import com.cybetro.deepseeg.aidl.IVpnService;
import com.cybetro.deepseeg.aidl.IVpnStatusListener;
import com.cybetro.deepseeg.aidl.NodeInfo;
import com.cybetro.deepseeg.aidl.VpnStatus;

import org.json.JSONObject;

final class VpnServiceBinder extends IVpnService.Stub {

    private final DeepseegVpnService service;
    private final RemoteCallbackList<IVpnStatusListener> listeners = new RemoteCallbackList<>();
    private final Object listenerLock = new Object();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean trafficLoopRunning;
    private long lastUploadBytes;
    private long lastDownloadBytes;
    private long lastTrafficAtMs;
    private volatile NodeInfo currentNode;

    // Pushes per-second traffic rates to listeners every 2 s; stops once no listener is registered.
    private final Runnable trafficRunnable = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            long uploadBytes = service.getUploadBytes();
            long downloadBytes = service.getDownloadBytes();
            // Clamped to at least 1 ms so the division cannot be by zero when a tick lands in the
            // same millisecond as the baseline.
            long elapsedMs = Math.max(1, now - lastTrafficAtMs);
            // Rate is bytes per second. For example, 300000 new bytes over 2000 ms gives 300000 *
            // 1000 / 2000 = 150000. A counter lower than the last sample yields 0 rather than a
            // negative rate.
            long uploadBps = Math.max(0, uploadBytes - lastUploadBytes) * 1000L / elapsedMs;
            long downloadBps = Math.max(0, downloadBytes - lastDownloadBytes) * 1000L / elapsedMs;
            // The baseline moves forward on every tick, even one that then finds no listener.
            lastUploadBytes = uploadBytes;
            lastDownloadBytes = downloadBytes;
            lastTrafficAtMs = now;

            synchronized (listenerLock) {
                int count = listeners.beginBroadcast();
                try {
                    // The flag is cleared under the same lock that startTrafficLoop checks, so a
                    // later registration can start a fresh loop. The return still runs
                    // finishBroadcast.
                    if (count == 0) {
                        trafficLoopRunning = false;
                        return;
                    }
                    for (int i = 0; i < count; i++) {
                        try {
                            IVpnStatusListener listener = listeners.getBroadcastItem(i);
                            listener.onTrafficUpdate(uploadBps, downloadBps);
                        } catch (RemoteException ignored) {}
                    }
                } finally {
                    listeners.finishBroadcast();
                }
            }

            // The only place the flag is cleared returns early, so reaching here normally means
            // reposting.
            if (trafficLoopRunning) {
                handler.postDelayed(this, 2000L);
            }
        }
    };

    VpnServiceBinder(DeepseegVpnService service) {
        this.service = service;
    }

    // ──────────────── Status ────────────────

    @Override
    public int getStatus() {
        // Goes through ensureBoxHealthy, whereas the snapshot sent on registration uses
        // currentStatus.
        return service.ensureBoxHealthy();
    }

    @Override
    public int getLocalSocksPort() {
        return service.getLocalSocksPort();
    }

    @Override
    public long getUploadBytes() {
        return service.getUploadBytes();
    }

    @Override
    public long getDownloadBytes() {
        return service.getDownloadBytes();
    }

    @Override
    public NodeInfo getCurrentNode() {
        return currentNode;
    }

    // ──────────────── Lifecycle ────────────────

    @Override
    public int start(String configJson) {
        // The status is broadcast and the traffic loop started whatever value startBox returns.
        int status = service.startBox(configJson);
        broadcastStatus(status);
        startTrafficLoop();
        return status;
    }

    @Override
    public int stop() {
        // The traffic loop is not stopped here; it keeps ticking while any listener is registered.
        int status = service.stopBox();
        broadcastStatus(status);
        return status;
    }

    @Override
    public int reloadNode(String outboundJson) {
        // Blank input returns 4 without broadcasting anything and without touching the running
        // box.
        if (outboundJson == null || outboundJson.trim().isEmpty()) {
            return 4;
        }
        try {
            JSONObject outbound = new JSONObject(outboundJson);
            // Any tag in the input is overwritten so it matches the "proxy" outbound name handed
            // to buildFinalConfig.
            outbound.put("tag", "proxy");
            SingBoxConfig.VpnMode mode = currentMode();
            // A geoip path is resolved only for RULE, which currentMode returns only when
            // GeoipManager reports the file available.
            String geoipPath = mode == SingBoxConfig.VpnMode.RULE
                    ? GeoipManager.getGeoipFile(service).getAbsolutePath() : null;
            String config = SingBoxConfig.buildFinalConfig(outbound, "proxy", mode, geoipPath).toString();
            // The old box is stopped before the new one starts, and stopBox's result is ignored.
            // If startBox then fails, nothing is left running from before.
            service.stopBox();
            int status = service.startBox(config);
            broadcastStatus(status);
            // Returns 0 only when startBox yields 2. Any other status is still broadcast, but the
            // call returns 4 and currentNode keeps its old value.
            if (status == 2) {
                startTrafficLoop();
                broadcastNodeSwitched(outbound);
                return 0;
            }
            return 4;
        } catch (Throwable t) {
            // Covers JSON parse errors as well as start failures. Listeners get error code 4, and
            // a null message is replaced in broadcastError.
            broadcastError(4, t.getMessage());
            return 4;
        }
    }

    // ──────────────── URLTest ────────────────

    @Override
    public String urlTestAll(String outboundsJson, int timeoutMs) {
        return UrlTester.urlTestAll(outboundsJson, timeoutMs);
    }

    // ──────────────── Utils ────────────────

    @Override
    public String parseOutbounds(String clientConfigJson) {
        // Null short-circuits to an empty JSON array without reaching the parser.
        if (clientConfigJson == null) return "[]";
        return OutboundParser.parse(clientConfigJson);
    }

    // ──────────────── Listeners ────────────────

    @Override
    public void registerListener(IVpnStatusListener listener) throws RemoteException {
        // The listener is registered before the initial snapshot is sent. If that onStatusChanged
        // throws RemoteException, the exception reaches the caller and the listener stays
        // registered.
        if (listener == null) return;
        synchronized (listenerLock) {
            listeners.register(listener);
        }
        listener.onStatusChanged(snapshotStatus());
        // Starts the loop even if no box was ever started, so traffic updates begin as soon as
        // someone listens.
        startTrafficLoop();
    }

    @Override
    public void unregisterListener(IVpnStatusListener listener) {
        if (listener == null) return;
        synchronized (listenerLock) {
            listeners.unregister(listener);
        }
    }

    private void broadcastStatus(int status) {
        // A single snapshot object with one timestamp is shared by every listener.
        VpnStatus snapshot = new VpnStatus(status, null, null, System.currentTimeMillis());
        synchronized (listenerLock) {
            int count = listeners.beginBroadcast();
            try {
                for (int i = 0; i < count; i++) {
                    try {
                        IVpnStatusListener listener = listeners.getBroadcastItem(i);
                        listener.onStatusChanged(snapshot);
                    } catch (RemoteException ignored) {}
                }
            } finally {
                listeners.finishBroadcast();
            }
        }
    }

    private void broadcastError(int code, String message) {
        synchronized (listenerLock) {
            int count = listeners.beginBroadcast();
            try {
                for (int i = 0; i < count; i++) {
                    try {
                        IVpnStatusListener listener = listeners.getBroadcastItem(i);
                        listener.onError(code, message != null ? message : "VPN error");
                    } catch (RemoteException ignored) {}
                }
            } finally {
                listeners.finishBroadcast();
            }
        }
    }

    private void broadcastNodeSwitched(JSONObject outbound) {
        // Because reloadNode has already set the tag, the first two arguments are both "proxy".
        // Type and server fall back to empty strings, and the last argument is -1.
        NodeInfo node = new NodeInfo(
                outbound.optString("tag", "proxy"),
                outbound.optString("tag", "proxy"),
                outbound.optString("type", ""),
                outbound.optString("server", ""),
                -1);
        // Stored before the broadcast, so a listener that calls getCurrentNode from onNodeSwitched
        // sees the new node.
        currentNode = node;
        synchronized (listenerLock) {
            int count = listeners.beginBroadcast();
            try {
                for (int i = 0; i < count; i++) {
                    try {
                        IVpnStatusListener listener = listeners.getBroadcastItem(i);
                        listener.onNodeSwitched(node, -1);
                    } catch (RemoteException ignored) {}
                }
            } finally {
                listeners.finishBroadcast();
            }
        }
    }

    /**
     * Any network carrying VPN transport forces TG_ONLY regardless of the saved choice. Otherwise
     * the "mode" key in the "deepseeg_vpn_mode" preferences decides, defaulting to TG_ONLY. RULE
     * falls back to GLOBAL when geoip data is missing, and any unrecognised value gives TG_ONLY.
     */
    private SingBoxConfig.VpnMode currentMode() {
        if (hasActiveVpnTransport()) {
            return SingBoxConfig.VpnMode.TG_ONLY;
        }
        String value = service.getSharedPreferences("deepseeg_vpn_mode", Context.MODE_PRIVATE)
                .getString("mode", SingBoxConfig.VpnMode.TG_ONLY.name());
        if (SingBoxConfig.VpnMode.GLOBAL.name().equals(value)) {
            return SingBoxConfig.VpnMode.GLOBAL;
        }
        if (SingBoxConfig.VpnMode.RULE.name().equals(value)) {
            return GeoipManager.isAvailable(service) ? SingBoxConfig.VpnMode.RULE : SingBoxConfig.VpnMode.GLOBAL;
        }
        return SingBoxConfig.VpnMode.TG_ONLY;
    }

    /**
     * The active network is checked first, then every network. A null manager, a null array or any
     * thrown error all count as false.
     */
    private boolean hasActiveVpnTransport() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            }
            if (networkHasVpnTransport(connectivityManager, connectivityManager.getActiveNetwork())) {
                return true;
            }
            Network[] networks = connectivityManager.getAllNetworks();
            if (networks == null) {
                return false;
            }
            for (Network network : networks) {
                if (networkHasVpnTransport(connectivityManager, network)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private boolean networkHasVpnTransport(ConnectivityManager connectivityManager, Network network) {
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    private VpnStatus snapshotStatus() {
        return new VpnStatus(service.currentStatus(), null, null, System.currentTimeMillis());
    }

    private void startTrafficLoop() {
        // Check-and-set under the lock, so concurrent callers start only one loop.
        synchronized (listenerLock) {
            if (trafficLoopRunning) return;
            trafficLoopRunning = true;
        }
        // The baseline is taken here so the first tick measures only the interval since this call.
        // That first tick runs immediately, and later ones follow every 2 s.
        lastUploadBytes = service.getUploadBytes();
        lastDownloadBytes = service.getDownloadBytes();
        lastTrafficAtMs = SystemClock.elapsedRealtime();
        handler.post(trafficRunnable);
    }
}
