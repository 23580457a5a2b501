/*
 * Small stand-in for the libbox proxy library, written for this project from its callers.
 * One network interface as reported by the platform; it carries no members here.
 */
package io.nekohasekai.libbox;

public class NetworkInterface {
}
