/*
 * Stand-in for the engine's device check (the maker's native editor library, not part of this
 * project): a device with four cores or more counts as a fast one.
 */
package com.rd.xpk.editor.core;

public class DeviceSupport {
    public static boolean isHighPerformance() {
        return Runtime.getRuntime().availableProcessors() >= 4;
    }
}
