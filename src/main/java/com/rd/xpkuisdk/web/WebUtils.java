package com.rd.xpkuisdk.web;

import com.rd.xpkuisdk.XpkSdk;

/**
 * The addresses of the content server's pages, under the server's address that the host sets
 * (UIConfiguration.contentServerUrl).
 */
public class WebUtils {

    /** The online music's singers. */
    public static String singerlist() {
        // contentServerUrl must end with "/"; only a plain page name is appended.
        return XpkSdk.getXpksdkService().getUIConfig().contentServerUrl + "music/singers.html";
    }

    /** The online transitions; the caller appends "&transitidstr=" and the ids it has. */
    public static String transitionlist() {
        // The query already starts with "?", so further parameters must begin with "&".
        return XpkSdk.getXpksdkService().getUIConfig().contentServerUrl + "transition/transitions.html?format=kxfx";
    }

    /** The online themes; param: the ids of the themes downloaded, separated by commas. */
    public static String themelist(String param) {
        // param is appended as given; an empty string asks with no ids.
        return XpkSdk.getXpksdkService().getUIConfig().contentServerUrl + "theme/themes.html?themeidstr=" + param;
    }
}
