/*
 * Supplies the transition names in the order TransitionSession returns them, taking each one's
 * getTransitionName().
 */
package com.rd.xpkuisdk.fragment;

import com.rd.xpkuisdk.manager.TransitionSession;
import com.rd.xpkuisdk.model.TransitionInfo;

import java.util.ArrayList;

/**
 * The transitions library's page of the downloaded transitions.
 */
public class MyDownloadTransitionFragment extends MyDownloadFragment {

    @Override
    protected ArrayList<String> getNames() {
        ArrayList<String> names = new ArrayList<String>();
        for (TransitionInfo info : TransitionSession.getInstance().getTransitions()) {
            names.add(info.getTransitionName());
        }
        return names;
    }
}
