/*
 * Part of the stand-in for the maker's content server (see ContentServer): the online transitions.
 * Each stubs/server/transition/<name>.zip is a transition package (icon.png, <name>.kxfx) with its
 * icon <name>.png beside it. The page calls the SDK's JavaScript interface "xpk" (IJSWebTransition)
 * and answers the SDK's calls progress1(id, percent) and downend(id).
 */
package com.rd.server;

import java.io.File;
import java.util.Map;

class TransitionContent implements ContentServer.Page {

    /**
     * The transitions; those whose ids are in "transitidstr" (comma separated) are on the device
     * already and are used, the others downloaded.
     */
    @Override
    public String make(File folder, Map<String, String> query, String base) {
        return PackageList.make(folder, query.get("transitidstr"), base, "转场", "transition", new PackageList.Calls() {
            @Override
            public String use(String id, String name) {
                return "xpk.useTheTranstion('" + id + "','" + name + "')";
            }

            @Override
            public String download(String id, String name, String zip, String icon) {
                return "xpk.DownTranstion('" + id + "','" + name + "','" + zip + "','" + icon + "')";
            }
        });
    }

    /** A list page of the packages of a folder, each with a download or use button. */
    static class PackageList {
        interface Calls {
            String use(String id, String name);

            String download(String id, String name, String zip, String icon);
        }

        static String make(File folder, String downloadedIds, String base, String title, String type, Calls calls) {
            String downloaded = "," + (downloadedIds != null ? downloadedIds : "") + ",";
            StringBuilder page = new StringBuilder(ContentServer.HEAD).append(title)
                    .append("</title><script>function button(id){return document.getElementById('b'+id);}"
                            + "function progress1(id,p){button(id).innerHTML=p+'%';}"
                            + "function downend(id){var b=button(id);b.innerHTML='使用';"
                            + "b.setAttribute('onclick',b.getAttribute('data-use'));}</script></head><body><ul>");
            for (File file : ContentServer.listSorted(folder)) {
                String fileName = file.getName();
                if (!fileName.endsWith(".zip")) {
                    continue;
                }
                String name = ContentServer.escape(fileName.substring(0, fileName.length() - 4));
                String id = String.valueOf((type + "/" + fileName).hashCode() & 0x7fffffff);
                String url = base + type + "/" + ContentServer.encode(fileName.substring(0, fileName.length() - 4));
                String use = calls.use(id, name);
                page.append("<li><img src=\"").append(ContentServer.escape(url)).append(".png\"> ").append(name)
                        .append(" <button id=\"b").append(id).append("\" data-use=\"").append(use).append("\" onclick=\"");
                if (downloaded.contains("," + id + ",")) {
                    page.append(use).append("\">使用");
                } else {
                    page.append(calls.download(id, name, ContentServer.escape(url) + ".zip", ContentServer.escape(url) + ".png"))
                            .append("\">下载");
                }
                page.append("</button></li>");
            }
            return page.append("</ul></body></html>").toString();
        }
    }
}
