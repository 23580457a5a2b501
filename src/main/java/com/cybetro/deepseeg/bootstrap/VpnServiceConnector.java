/*
 * Binds to the VPN service with a timeout and hands the caller an IVpnService together with a
 * handle that releases the binding. connect wraps the application context in a ManagedConnection,
 * which posts the timeout on the main looper when it is constructed and then binds. Every failure
 * path goes through fail, and the shared closed flag lets that run at most once. After
 * onConnected, a later disconnect still reports onError unless the caller has already closed the
 * handle.
 */
package com.cybetro.deepseeg.bootstrap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.cybetro.deepseeg.aidl.IVpnService;

public abstract class VpnServiceConnector {
    /**
     * onError can run synchronously inside connect when bindService returns false or throws. Other
     * calls arrive through the main-looper timeout or the service connection callbacks.
     */
    public interface Callback {
        void onConnected(IVpnService service, ConnectionHandle connection);

        void onError(String message, Throwable error);
    }

    /**
     * close may be called repeatedly; it unbinds without reporting an error.
     */
    public interface ConnectionHandle {
        void close();
    }

    /**
     * Uses a 10 000 ms timeout.
     */
    public static void connect(Context context, Callback callback) {
        connect(context, 10_000L, callback);
    }

    public static void connect(Context context, long timeoutMs, Callback callback) {
        // Binding through the application context ties the binding to the app rather than to the
        // calling component's lifecycle.
        Context appContext = context.getApplicationContext();
        ManagedConnection managedConnection = new ManagedConnection(appContext, timeoutMs, callback);
        managedConnection.bind();
    }

    private static final class ManagedConnection implements ServiceConnection, ConnectionHandle {

        private final Context appContext;

        private final Callback callback;

        private final Handler handler = new Handler(Looper.getMainLooper());

        private final Runnable timeoutRunnable;

        private boolean bound;

        private boolean closed;

        ManagedConnection(Context appContext, long timeoutMs, Callback callback) {
            this.appContext = appContext;
            this.callback = callback;
            // The timeout is armed before bind() runs. A non-positive value falls back to 10 000
            // ms; for example, 0 or -5 both become 10 000.
            long effectiveTimeout = timeoutMs > 0 ? timeoutMs : 10_000L;
            this.timeoutRunnable =
                    () -> fail("绑定 :vpn 服务超时", null);
            handler.postDelayed(timeoutRunnable, effectiveTimeout);
        }

        void bind() {
            Intent intent = new Intent();
            String pkg = appContext.getPackageName();
            intent.setComponent(
                    new ComponentName(pkg, "com.cybetro.deepseeg.vpn.DeepseegVpnService"));
            intent.setAction("com.cybetro.deepseeg.vpn.IVpnService");
            try {
                // bound records whether unbindService is needed later. unbindQuietly checks it.
                bound =
                        appContext.bindService(
                                intent, this,
                                Context.BIND_AUTO_CREATE
                                        | Context.BIND_NOT_FOREGROUND);
                if (!bound) {
                    fail("bindService 返回 false", null);
                }
            } catch (Throwable throwable) {
                Log.e("DeepseegVpnConnector", "connect failed", throwable);
                fail("绑定 :vpn 服务失败: " + throwable.getMessage(), throwable);
            }
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            // The pending timeout is removed first, so it cannot fire an error after the caller
            // has closed.
            handler.removeCallbacks(timeoutRunnable);
            unbindQuietly();
        }

        @Override
        public void onBindingDied(ComponentName name) {
            fail(":vpn 服务 binding died", null);
        }

        @Override
        public void onNullBinding(ComponentName name) {
            fail(":vpn 服务返回 null binding", null);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A connection that arrives after close or fail is ignored. By then unbindQuietly has
            // already run.
            if (closed) {
                return;
            }
            handler.removeCallbacks(timeoutRunnable);
            IVpnService stub = IVpnService.Stub.asInterface(service);
            // asInterface yields null for a null binder, which is reported as an error instead of
            // being passed on.
            if (stub == null) {
                fail("IVpnService binder 为空", null);
                return;
            }

            try {
                // If the callback throws, the handle is closed. Because close sets closed, no
                // onError follows.
                callback.onConnected(stub, this);
            } catch (Throwable throwable) {
                Log.e("DeepseegVpnConnector", "onConnected callback failed", throwable);
                close();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect after the caller closed the handle is silent.
            if (!closed) {
                fail(":vpn 服务连接断开", null);
            }
        }

        /**
         * closed is set before unbinding and calling back, so re-entrant calls return at once. The
         * binding is released before onError runs.
         */
        private void fail(String message, Throwable throwable) {
            if (closed) {
                return;
            }
            closed = true;
            handler.removeCallbacks(timeoutRunnable);
            unbindQuietly();
            callback.onError(message, throwable);
        }

        private void unbindQuietly() {
            if (!bound) {
                return;
            }
            // Clearing bound before unbinding makes a second call a no-op. Errors from
            // unbindService are swallowed.
            bound = false;
            try {
                appContext.unbindService(this);
            } catch (Throwable ignored) {
            }
        }
    }
}
