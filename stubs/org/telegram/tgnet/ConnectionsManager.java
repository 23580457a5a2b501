/*
 * Plain stand-in for the host messenger app's ConnectionsManager: it keeps the proxy it was
 * given, so the live proxy can be read back. No messenger network is run.
 */
package org.telegram.tgnet;

public class ConnectionsManager {
    public static volatile boolean proxyEnabled;
    public static volatile String proxyAddress = "";
    public static volatile int proxyPort;
    public static volatile String proxyUsername = "";
    public static volatile String proxyPassword = "";
    public static volatile String proxySecret = "";

    public static void setProxySettings(boolean enabled, String address, int port, String username, String password, String secret) {
        proxyEnabled = enabled;
        proxyAddress = address;
        proxyPort = port;
        proxyUsername = username;
        proxyPassword = password;
        proxySecret = secret;
    }
}
