/*
 * Stand-in for the engine's state (the maker's native editor library, not part of this project):
 * whether the engine has been initialised, which the host app does through XpkSdk.init.
 */
package com.rd.xpk.editor.core;

public class SdkState {
    private static boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize() {
        initialized = true;
    }
}
