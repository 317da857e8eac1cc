/*
 * Part of the stand-in for the maker's content server (see ContentServer): the lists of the subtitle
 * and word-effect styles and of the fonts, as the SDK reads them (JSON: code 200, data [{name, caption =
 * the file's address, timeunix = its version}], icon {name, caption} when the folder has icons.zip).
 * Each file with the page's extension in the type's folder of stubs/server/ is one entry, in name order
 * (sh stubs/server/make-styles.sh makes them).
 */
package com.rd.server;

import java.io.File;
import java.util.Map;

class StyleContent implements ContentServer.Page {
    private final String extension;

    StyleContent(String extension) {
        this.extension = extension;
    }

    @Override
    public String make(File folder, Map<String, String> query, String base) {
        String type = folder.getName();
        StringBuilder list = new StringBuilder("{\"code\":200,\"data\":[");
        String separator = "";
        for (File file : ContentServer.listSorted(folder)) {
            String name = file.getName();
            if (name.endsWith(extension) && !name.equals("icons.zip")) {
                list.append(separator).append("{\"name\":\"").append(name, 0, name.length() - extension.length())
                        .append("\",\"caption\":\"").append(base).append(type).append('/')
                        .append(ContentServer.encode(name)).append("\",\"timeunix\":")
                        .append(file.lastModified() / 1000).append('}');
                separator = ",";
            }
        }
        list.append(']');
        if (new File(folder, "icons.zip").isFile()) {
            list.append(",\"icon\":{\"name\":\"").append(type).append("_icons\",\"caption\":\"").append(base)
                    .append(type).append("/icons.zip\"}");
        }
        return list.append('}').toString();
    }
}
