/*
 * Small stand-in for the libbox proxy library, written for this project from its callers.
 * Callbacks the proxy service uses to reach the host platform.
 */
package io.nekohasekai.libbox;

public interface PlatformInterface {
    void autoDetectInterfaceControl(int fd);
    void clearDNSCache();
    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);
    void writeLog(String message);
    boolean includeAllNetworks();
    boolean underNetworkExtension();
    boolean useProcFS();
    boolean usePlatformAutoDetectInterfaceControl();
    boolean usePlatformDefaultInterfaceMonitor();
    boolean usePlatformInterfaceGetter();
    int findConnectionOwner(int ipProtocol, String srcAddr, int srcPort, String dstAddr, int dstPort);
    NetworkInterfaceIterator getInterfaces();
    String packageNameByUid(int uid);
    WIFIState readWIFIState();
    int uidByPackageName(String packageName);
    int openTun(TunOptions options);
}
