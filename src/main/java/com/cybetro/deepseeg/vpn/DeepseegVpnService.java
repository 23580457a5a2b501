/*
 * Runs the proxy engine in the VPN process and lets clients that bind with the bind action control
 * it. startBox, stopBox, ensureBoxHealthy and getLocalSocksPort are synchronized on the service,
 * so a start, a stop and a read of the running config never interleave. box and state are volatile
 * for the unlocked readers currentStatus and the traffic counters. A config with a tun inbound is
 * started with TunPlatform, which opens the system VPN interface when libbox asks for it.
 * closeEngine releases the engine, the remembered config and the TUN descriptor.
 */
package com.cybetro.deepseeg.vpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.cybetro.deepseeg.subscription.data.DeepseegDatabase;
import com.cybetro.deepseeg.subscription.data.DeepseegNodeEntity;

import io.nekohasekai.libbox.BoxService;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.TunOptions;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The proxy service of the ":vpn" process. It runs one libbox engine at a time and serves
 * {@link VpnServiceBinder} to binds with the action {@code com.cybetro.deepseeg.vpn.IVpnService}.
 * States: 0 stopped, 1 starting, 2 running, 3 stopping, 4 failed.
 */
public class DeepseegVpnService extends VpnService {

    public static final String ACTION_BIND = "com.cybetro.deepseeg.vpn.IVpnService";

    private final VpnServiceBinder binder = new VpnServiceBinder(this);
    private volatile BoxService box;
    private String runningConfig;
    private ParcelFileDescriptor tunInterface;
    private volatile int state;

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && ACTION_BIND.equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        stopBox();
        super.onDestroy();
    }

    /**
     * Stops any running engine and starts one on the config. A null config is the bootstrap's:
     * the active node in TG_ONLY mode; with no active node nothing starts and the state is 0.
     */
    synchronized int startBox(String configJson) {
        // Stopping first means a failed start leaves nothing running rather than the old engine.
        stopBox();
        state = 1;
        try {
            String config = configJson != null ? configJson : bootstrapConfig();
            if (config == null) {
                Log.i("DeepseegVpnService", "no active node; nothing to start");
                state = 0;
                return state;
            }
            // The config is parsed once here to choose the platform; malformed JSON lands in the
            // catch and gives state 4.
            boolean tun = findInbound(new JSONObject(config), "tun") != null;
            box = Libbox.newService(config, tun ? new TunPlatform() : new StubPlatformInterface());
            box.start();
            // Remembered only after start succeeds, so ensureBoxHealthy and getLocalSocksPort
            // never see a config that failed to start.
            runningConfig = config;
            state = 2;
        } catch (Throwable t) {
            Log.e("DeepseegVpnService", "start failed", t);
            // Releases a half-built engine and any TUN descriptor opened during start.
            closeEngine();
            state = 4;
        }
        return state;
    }

    synchronized int stopBox() {
        if (box != null) {
            state = 3;
            closeEngine();
        }
        state = 0;
        return state;
    }

    /** Restarts the engine on the last config when it stopped while the state says running. */
    synchronized int ensureBoxHealthy() {
        if (state == 2 && (box == null || !box.isRunning())) {
            Log.w("DeepseegVpnService", "engine stopped on its own; restarting");
            // The field is read before startBox's own stopBox clears it, so the same config is
            // started again; a restart that fails sets state 4, so later calls do not retry.
            return startBox(runningConfig);
        }
        return state;
    }

    int currentStatus() {
        return state;
    }

    /** The running config's mixed inbound port, 0 when there is none. */
    synchronized int getLocalSocksPort() {
        if (box == null || runningConfig == null) {
            return 0;
        }
        try {
            JSONObject mixed = findInbound(new JSONObject(runningConfig), "mixed");
            // For an inbound {"type":"mixed","listen_port":2080} this gives 2080; without
            // listen_port it gives 0.
            return mixed != null ? mixed.optInt("listen_port", 0) : 0;
        } catch (JSONException e) {
            return 0;
        }
    }

    long getUploadBytes() {
        // Reading the volatile field once means a closeEngine on another thread between the check
        // and the call cannot cause a null dereference.
        BoxService current = box;
        return current != null ? current.getUploadTotal() : 0;
    }

    long getDownloadBytes() {
        BoxService current = box;
        return current != null ? current.getDownloadTotal() : 0;
    }

    /** The active node's outbound (a share link decoded first) in the TG_ONLY config. */
    private String bootstrapConfig() throws Exception {
        DeepseegNodeEntity node = DeepseegDatabase.getInstance(this).subscriptionDao().getActiveNode();
        // Null here makes startBox stop at state 0 instead of failing.
        if (node == null || node.rawOutboundJson == null || node.rawOutboundJson.isEmpty()) {
            return null;
        }
        String raw = node.rawOutboundJson.trim();
        JSONObject outbound;
        if (raw.startsWith("{")) {
            outbound = new JSONObject(raw);
        } else {
            // A share link is wrapped in a one-element array for OutboundParser and the first
            // result is taken; an entry carrying an error key becomes an exception, so startBox
            // ends in state 4.
            outbound = new JSONArray(OutboundParser.parse(new JSONArray().put(raw).toString())).getJSONObject(0);
            if (outbound.has("error")) {
                throw new IllegalArgumentException(outbound.optString("error"));
            }
        }
        return SingBoxConfig.buildFinalConfig(outbound, SingBoxConfig.VpnMode.TG_ONLY, null).toString();
    }

    private static JSONObject findInbound(JSONObject config, String type) {
        JSONArray inbounds = config.optJSONArray("inbounds");
        // A config without an inbounds array finds nothing.
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound != null && type.equals(inbound.optString("type"))) {
                return inbound;
            }
        }
        return null;
    }

    private void closeEngine() {
        if (box != null) {
            box.close();
            box = null;
        }
        runningConfig = null;
        if (tunInterface != null) {
            try {
                // Failures closing the descriptor are ignored, so teardown still clears the field.
                tunInterface.close();
            } catch (Throwable ignored) {
            }
            tunInterface = null;
        }
    }

    /** Opens the system TUN device through VpnService.Builder for GLOBAL and RULE configs. */
    private final class TunPlatform extends StubPlatformInterface {
        @Override
        public int openTun(TunOptions options) {
            try {
                return establish(options);
            } catch (UnknownHostException e) {
                // This override declares no checked exceptions, so the lookup failure is rethrown
                // unchecked to the engine.
                throw new IllegalArgumentException(e);
            }
        }

        private int establish(TunOptions options) throws UnknownHostException {
            String[] address = options.getInet4Address().split("/");
            ParcelFileDescriptor pfd = new Builder()
                    .setSession("DeepSeeg")
                    .addAddress(InetAddress.getByName(address[0]), address.length > 1 ? Integer.parseInt(address[1]) : 32)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .establish();
            // establish gives null when the app has not been prepared as the VPN, for example
            // before the user has agreed through VpnService.prepare.
            if (pfd == null) {
                throw new IllegalStateException("VpnService.Builder.establish() gave no TUN descriptor");
            }
            // Kept so closeEngine can close it; the number returned stays owned by this
            // descriptor.
            tunInterface = pfd;
            return pfd.getFd();
        }
    }
}
