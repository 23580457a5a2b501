/*
 * Starts the VPN service in the separate :vpn process from the main process and, once the service
 * reports it is running, points the client's SOCKS5 proxy at the service's loopback port.
 * startIfNeeded is the entry point: it skips the :vpn process, honours the opt-out flag and any
 * manual non-loopback proxy, then binds with auto-create. BootstrapConnection receives the binder,
 * calls start and, on state 2, schedules wireTgClientProxy on the main looper after 1500 ms.
 * wireTgClientProxy stores the proxy in the global main settings and also pushes it to the live
 * ConnectionsManager.
 */
package com.cybetro.deepseeg.bootstrap;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.cybetro.deepseeg.aidl.IVpnService;

import java.io.FileInputStream;

import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.ConnectionsManager;

/**
 * Deepseeg: App 进程启动后绑定 {@code com.cybetro.deepseeg.vpn.DeepseegVpnService}（独立
 * {@code :vpn} 进程），调用 {@code start()}，然后把 TG 主进程的 SOCKS5 代理
 * 指向 127.0.0.1 上的本地端口（服务未给出端口时用 2080）。
 *
 * <p>用 <b>bindService + 自动创建</b>（BIND_AUTO_CREATE | BIND_NOT_FOREGROUND），
 * 让 Android 帮我们把 :vpn 进程拉起来。</p>
 *
 * <p>用户可以通过 SharedPreferences 键 {@code deepseeg_bootstrap_disabled} 关闭自动接管。
 * 该 flag 在 TG 默认 SharedPreferences 里。</p>
 */
public abstract class VpnBootstrap {

    /**
     * Every early return and every exception ends here with a log line, so callers never see a
     * throw and startup continues without a proxy.
     */
    public static void startIfNeeded(Context context) {
        try {
            String procName = currentProcessName(context);
            // A null name, meaning the lookup failed, is treated as the main process and binding
            // goes ahead.
            if (procName != null && procName.endsWith(":vpn")) {
                Log.i("DeepseegBootstrap", "in :vpn process; skipping bootstrap (main only)");
                return;
            }

            SharedPreferences sp = MessagesController.getGlobalMainSettings();
            if (sp.getBoolean("deepseeg_bootstrap_disabled", false)) {
                Log.i("DeepseegBootstrap", "user opted out via deepseeg_bootstrap_disabled; skipping");
                return;
            }

            // 检查 TG 是否已经有人手动把 proxy 设到了非 127.0.0.1。
            // 如果是，则不覆盖 —— 让用户优先。
            String existingIp = sp.getString("proxy_ip", "");
            boolean proxyEnabled = sp.getBoolean("proxy_enabled", false);
            if (proxyEnabled && !TextUtils.isEmpty(existingIp)
                    && !"127.0.0.1".equals(existingIp)) {
                Log.i("DeepseegBootstrap", "manual proxy already configured (" + existingIp + "); not overriding");
                return;
            }

            String pkg = context.getPackageName();
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(pkg, "com.cybetro.deepseeg.vpn.DeepseegVpnService"));
            intent.setAction("com.cybetro.deepseeg.vpn.IVpnService");
            Log.i("DeepseegBootstrap", "bindService → " + pkg + "/com.cybetro.deepseeg.vpn.DeepseegVpnService");
            // BIND_AUTO_CREATE lets the system create the service, and its process, if it is not
            // running. BIND_NOT_FOREGROUND keeps this binding from raising the service to
            // foreground priority.
            boolean ok = context.bindService(intent, new BootstrapConnection(context),
                    Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
            // A false result means the system could not bind the component, so no connection
            // callback will follow.
            if (!ok) {
                Log.w("DeepseegBootstrap", "bindService returned false — :vpn process likely not declared in merged manifest");
            } else {
                Log.i("DeepseegBootstrap", "binding to :vpn process (auto-create)");
            }
        } catch (Throwable t) {
            Log.e("DeepseegBootstrap", "VpnBootstrap.startIfNeeded threw — TG will boot without proxy", t);
        }
    }

    /**
     * Returns the current process name, or null when neither source yields one.
     */
    public static String currentProcessName(Context context) {
        // Application.getProcessName() on API 28+, otherwise the first entry of /proc/self/cmdline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String name = Application.getProcessName();
            if (name != null) {
                return name;
            }
        }
        try {
            // cmdline holds NUL-separated arguments, and at most 256 bytes are read. Example: n=40
            // with the bytes "pkg:vpn\0..." stops at end=7 and returns "pkg:vpn".
            FileInputStream in = new FileInputStream("/proc/self/cmdline");
            byte[] buf = new byte[256];
            int n = in.read(buf);
            in.close();
            if (n > 0) {
                int end = 0;
                while (end < n && buf[end] != 0) end++;
                // Decodes with the platform default charset, so a name longer than 256 bytes comes
                // back truncated.
                return new String(buf, 0, end);
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * User, password and secret are set to empty, so credentials from an earlier proxy are not
     * reused. proxy_enabled_calls routes calls through the same proxy. apply() writes
     * asynchronously, so the live update below does not wait for disk.
     */
    private static void wireTgClientProxy(int port) {
        try {
            SharedPreferences.Editor editor = MessagesController.getGlobalMainSettings().edit();
            editor.putString("proxy_ip", "127.0.0.1");
            editor.putInt("proxy_port", port);
            editor.putString("proxy_user", "");
            editor.putString("proxy_pass", "");
            editor.putString("proxy_secret", "");
            editor.putBoolean("proxy_enabled", true);
            editor.putBoolean("proxy_enabled_calls", true);
            editor.putBoolean("deepseeg_bootstrap_v1_done", true);
            editor.apply();

            // Apply immediately to the running ConnectionsManager so this session uses the proxy
            // without restart.
            ConnectionsManager.setProxySettings(true, "127.0.0.1", port, "", "", "");
            Log.i("DeepseegBootstrap", "TG client now routed via 127.0.0.1:" + port);
        } catch (Throwable t) {
            Log.e("DeepseegBootstrap", "wireTgClientProxy failed", t);
        }
    }

    /**
     * Holds the context passed to startIfNeeded for as long as the binding lasts.
     */
    private static final class BootstrapConnection implements ServiceConnection {
        private final Context appContext;

        BootstrapConnection(Context appContext) {
            this.appContext = appContext;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                IVpnService stub = IVpnService.Stub.asInterface(service);
                // Only a return value of 2 leads to proxy wiring. Any other value is logged and
                // the stored proxy settings stay as they were.
                int state = stub.start(null);
                Log.i("DeepseegBootstrap", "DeepseegVpnService.start() returned " + state);
                if (state == 2) {
                    int socks = stub.getLocalSocksPort();
                    // A non-positive port means the service gave none, so 2080 is used. Example: 0
                    // becomes 2080, and 1080 stays 1080.
                    if (socks <= 0) {
                        socks = 2080;
                    }
                    // The lambda needs an effectively final copy because socks may be reassigned
                    // above.
                    final int finalSocks = socks;
                    // Wait a moment before pointing the client at the local SOCKS port.
                    new Handler(Looper.getMainLooper()).postDelayed(
                            () -> wireTgClientProxy(finalSocks), 1500);
                }
            } catch (Throwable t) {
                Log.e("DeepseegBootstrap", "AIDL start failed", t);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logs, and proxy settings already written stay in place. If the system brings
            // the service back on this binding, onServiceConnected runs again and repeats start
            // and wiring.
            Log.w("DeepseegBootstrap", ":vpn service disconnected");
        }
    }
}
