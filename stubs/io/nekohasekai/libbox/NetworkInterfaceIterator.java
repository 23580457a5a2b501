/*
 * Small stand-in for the libbox proxy library, written for this project from its callers.
 * Iterator over the platform's network interfaces.
 */
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();
    NetworkInterface next();
}
