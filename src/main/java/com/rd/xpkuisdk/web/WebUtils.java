package com.rd.xpkuisdk.web;

import com.rd.xpkuisdk.XpkSdk;

/**
 * The addresses of the content server's pages, under the server's address that the host sets
 * (UIConfiguration.contentServerUrl).
 */
public class WebUtils {

    /** The online music's singers. */
    public static String singerlist() {
        return XpkSdk.getXpksdkService().getUIConfig().contentServerUrl + "music/singers.html";
    }
}
