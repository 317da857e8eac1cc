/*
 * Stand-in for the loader of the engine's native libraries (the maker's renderer, not part of this
 * project): there is no library to load; under Robolectric the renderer's native methods answer
 * default values.
 */
package com.rd.xpk.editor.util;

public class NativeLoader {
    public static void load() {
    }
}
