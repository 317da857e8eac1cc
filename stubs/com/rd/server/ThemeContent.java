/*
 * Part of the stand-in for the maker's content server (see ContentServer): the online themes. Each
 * stubs/server/theme/<folder>.zip is a theme package (<folder>/ with <folder>.json, icon.png and its
 * pictures) with its icon <folder>.png beside it. The page calls the SDK's JavaScript interface
 * "xpk" (IJSTheme: DownTheme takes the id first and the package's address third, as the SDK reads
 * them) and answers the SDK's calls progress1(id, percent) and downend(id).
 */
package com.rd.server;

import java.io.File;
import java.util.Map;

class ThemeContent implements ContentServer.Page {

    /**
     * The themes; those whose ids are in "themeidstr" (comma separated) are on the device already
     * and are used, the others downloaded.
     */
    @Override
    public String make(File folder, Map<String, String> query, String base) {
        return TransitionContent.PackageList.make(folder, query.get("themeidstr"), base, "主题", "theme",
                new TransitionContent.PackageList.Calls() {
                    @Override
                    public String use(String id, String name) {
                        return "xpk.useTheTheme('" + id + "','" + name + "')";
                    }

                    @Override
                    public String download(String id, String name, String zip, String icon) {
                        return "xpk.DownTheme('" + id + "','" + id + "','" + zip + "')";
                    }
                });
    }
}
