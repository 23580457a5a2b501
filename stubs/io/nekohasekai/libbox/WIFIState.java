/*
 * Small stand-in for the libbox proxy library, written for this project from its callers.
 * Wi-Fi state as reported by the platform; it carries no members here.
 */
package io.nekohasekai.libbox;

public class WIFIState {
}
