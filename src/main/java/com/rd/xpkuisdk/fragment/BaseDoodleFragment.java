package com.rd.xpkuisdk.fragment;

import android.app.Fragment;

/**
 * The base of the editor's panels. The editor puts a bare one in a panel's place to empty it.
 */
public class BaseDoodleFragment extends Fragment {
    /** The panel's title. */
    protected String title;
}
