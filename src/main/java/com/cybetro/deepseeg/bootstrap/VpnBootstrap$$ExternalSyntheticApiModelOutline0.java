/*
 * Declares an empty abstract class in the bootstrap package; it has no members.
 */
package com.cybetro.deepseeg.bootstrap;

public abstract /* synthetic */ class VpnBootstrap$$ExternalSyntheticApiModelOutline0 {
}
