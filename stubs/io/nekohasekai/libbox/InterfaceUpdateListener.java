/*
 * Small stand-in for the libbox proxy library, written for this project from its callers.
 * Listener handed to the default-interface monitor callbacks; it carries no members here.
 */
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
}
