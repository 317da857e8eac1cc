package com.rd.xpkuisdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.manager.TransitionSession;
import com.rd.xpkuisdk.model.TransitionInfo;

import java.util.ArrayList;

/**
 * The transitions library's page of the downloaded transitions.
 */
public class MyDownloadTransitionFragment extends BaseV4Fragment {
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.xpk_mydownload_layout, container, false);
        listView = (ListView) view.findViewById(R.id.download_list);
        listView.setEmptyView(view.findViewById(R.id.download_empty));
        refresh();
        return view;
    }

    /** Lists the downloaded transitions again. */
    public void refresh() {
        if (listView != null) {
            ArrayList<String> names = new ArrayList<String>();
            for (TransitionInfo info : TransitionSession.getInstance().getTransitions()) {
                names.add(info.getTransitionName());
            }
            listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.xpk_mydownload_item, names));
        }
    }
}
