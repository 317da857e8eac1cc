/*
 * Part of the stand-in for the maker's content server (see ContentServer): the online music. Each
 * folder of stubs/server/music/ is a singer and its .mp3 files are the singer's songs. The pages
 * call the SDK's JavaScript interface "xpk" (IJSWebMusic on the singer list, IJSSinger on a song
 * list) and answer the SDK's calls progress(id, percent), downend(id), downfailed(id), recover()
 * and closemusic().
 */
package com.rd.server;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class MusicContent {

    /** The singers, each opening its song list. */
    static class SingerList implements ContentServer.Page {
        @Override
        public String make(File folder, Map<String, String> query, String base) {
            StringBuilder page = new StringBuilder(ContentServer.HEAD).append("音乐人</title></head><body><ul>");
            for (File singer : ContentServer.listSorted(folder)) {
                if (singer.isDirectory()) {
                    String url = base + "music/songs.html?singer=" + ContentServer.encode(singer.getName());
                    page.append("<li><a href=\"#\" onclick=\"xpk.PersonalMusic('").append(ContentServer.escape(url))
                            .append("');return false\">").append(ContentServer.escape(singer.getName()))
                            .append("</a></li>");
                }
            }
            return page.append("</ul></body></html>").toString();
        }
    }

    /**
     * One singer's songs (query "singer"); the songs whose ids are in "midstr" (comma separated)
     * are on the device already and are used, the others downloaded.
     */
    static class SongList implements ContentServer.Page {
        @Override
        public String make(File folder, Map<String, String> query, String base) {
            String singer = query.get("singer");
            Set<String> downloaded = new HashSet<String>();
            if (query.get("midstr") != null) {
                downloaded.addAll(Arrays.asList(query.get("midstr").split(",")));
            }
            StringBuilder page = new StringBuilder(ContentServer.HEAD).append(ContentServer.escape(singer))
                    .append("</title><script>function button(id){return document.getElementById('b'+id);}"
                            + "function progress(id,p){button(id).innerHTML=p+'%';}"
                            + "function downend(id){var b=button(id);b.innerHTML='使用';"
                            + "b.onclick=function(){xpk.SelectedMusic(b.getAttribute('data-url'),'');};}"
                            + "function downfailed(id){button(id).innerHTML='下载';}"
                            + "function recover(){}function closemusic(){}</script></head><body><ul>");
            for (File song : ContentServer.listSorted(new File(folder, singer))) {
                String name = song.getName();
                if (!name.endsWith(".mp3")) {
                    continue;
                }
                String id = String.valueOf((singer + "/" + name).hashCode() & 0x7fffffff);
                String url = ContentServer.escape(base + "music/" + ContentServer.encode(singer) + "/"
                        + ContentServer.encode(name));
                String title = ContentServer.escape(name.substring(0, name.length() - 4));
                page.append("<li>").append(title).append(" <button id=\"b").append(id)
                        .append("\" data-url=\"").append(url).append("\" onclick=\"");
                if (downloaded.contains(id)) {
                    page.append("xpk.SelectedMusic('").append(url).append("','')\">使用");
                } else {
                    page.append("xpk.DowningMusic('").append(id).append("','").append(title).append("',")
                            .append(id).append(",'").append(url).append("','')\">下载");
                }
                page.append("</button></li>");
            }
            return page.append("</ul></body></html>").toString();
        }
    }
}
