/*
 * Small stand-in for the libbox proxy library, written for this project from its callers.
 * Result of Libbox.decodeProfileContent: a sing-box config JSON string.
 */
package io.nekohasekai.libbox;

public final class ProfileContent {
    private final String config;

    public ProfileContent(String config) {
        this.config = config;
    }

    public String getConfig() {
        return config;
    }
}
