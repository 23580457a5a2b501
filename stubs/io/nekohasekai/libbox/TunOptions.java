/*
 * Small stand-in for the libbox proxy library, written for this project from its callers.
 * Options handed to PlatformInterface.openTun: the tun inbound's IPv4 address, so the platform
 * can establish the interface with it.
 */
package io.nekohasekai.libbox;

public final class TunOptions {
    private final String inet4Address;

    public TunOptions(String inet4Address) {
        this.inet4Address = inet4Address;
    }

    /** The address in CIDR form as written in the config, e.g. "172.19.0.1/30". */
    public String getInet4Address() {
        return inet4Address;
    }
}
