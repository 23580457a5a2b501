/*
 * Gives libbox a platform callback object that does nothing. Log and monitor callbacks are ignored
 * and every capability flag reports false. Lookups return "not found" values, and opening a TUN
 * device always fails. It holds no per-instance state, so any number of instances behave the same.
 */
package com.cybetro.deepseeg.vpn;

import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

/**
 * libbox {@code PlatformInterface} 的空实现。
 *
 * <p>所有"action sink"（写日志 / 网络变化监听）一律 no-op；查询返回空值或 -1；
 * {@code openTun} 显式抛异常。
 */
class StubPlatformInterface implements PlatformInterface {

    /** 共享的空迭代器。 */
    private static final NetworkInterfaceIterator EMPTY_INTERFACES = new NetworkInterfaceIterator() {
        // hasNext is always false, so callers should never reach next; it returns null rather than
        // throwing.
        @Override public boolean hasNext() { return false; }
        @Override public NetworkInterface next() { return null; }
    };

    // ---- Action sinks (no-op) ----

    @Override public void autoDetectInterfaceControl(int fd) { }

    @Override public void clearDNSCache() { }

    @Override public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) { }

    @Override public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) { }

    /**
     * Messages passed here are dropped, so any libbox log output routed through this interface is
     * lost.
     */
    @Override public void writeLog(String message) { }

    // ---- Capability flags (false) ----

    @Override public boolean includeAllNetworks() { return false; }
    @Override public boolean underNetworkExtension() { return false; }
    @Override public boolean useProcFS() { return false; }
    @Override public boolean usePlatformAutoDetectInterfaceControl() { return false; }
    @Override public boolean usePlatformDefaultInterfaceMonitor() { return false; }
    @Override public boolean usePlatformInterfaceGetter() { return false; }

    // ---- Queries (empty / null) ----

    @Override public int findConnectionOwner(int ipProtocol, String srcAddr, int srcPort, String dstAddr, int dstPort) { return -1; }
    /**
     * The same stateless empty iterator is returned on every call.
     */
    @Override public NetworkInterfaceIterator getInterfaces() { return EMPTY_INTERFACES; }
    @Override public String packageNameByUid(int uid) { return ""; }
    @Override public WIFIState readWIFIState() { return null; }
    /**
     * -1 here and in findConnectionOwner stands for no UID found, while packageNameByUid answers
     * with an empty string.
     */
    @Override public int uidByPackageName(String packageName) { return -1; }

    // ---- 不支持的方法 ----

    @Override public int openTun(TunOptions options) {
        // Throws instead of returning a descriptor, so a config whose inbound needs a TUN device
        // cannot start through this interface.
        throw new UnsupportedOperationException("openTun: TUN mode not enabled in bootstrap config");
    }
}
