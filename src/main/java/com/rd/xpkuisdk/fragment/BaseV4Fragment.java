package com.rd.xpkuisdk.fragment;

import android.support.v4.app.Fragment;

/**
 * The base of the SDK's pages that sit in a support-library pager.
 */
public class BaseV4Fragment extends Fragment {
    /** The page's title. */
    protected String title;
}
