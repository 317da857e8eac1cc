/*
 * Stand-in for the engine's configuration (the maker's native editor library, not part of this
 * project): the stand-in engine has no hardware codec.
 */
package com.rd.xpk.editor.config;

public class EditorConfig {
    public static boolean isHardwareSupported() {
        return false;
    }
}
