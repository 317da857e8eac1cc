/*
 * Lists the names a subclass supplies, showing a placeholder view when there are none.
 * onCreateView inflates the layout and fills the list once. refresh builds a fresh adapter from
 * getNames each time it is called.
 */
package com.rd.xpkuisdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rd.xpkuisdk.R;

import java.util.ArrayList;

/**
 * A library's page of the downloaded items, by name.
 */
public abstract class MyDownloadFragment extends BaseV4Fragment {
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.xpk_mydownload_layout, container, false);
        listView = (ListView) view.findViewById(R.id.download_list);
        listView.setEmptyView(view.findViewById(R.id.download_empty));
        refresh();
        return view;
    }

    /** The names of the downloaded items. */
    protected abstract ArrayList<String> getNames();

    /** Lists the downloaded items again. */
    public void refresh() {
        // Before onCreateView the list does not exist, so refresh does nothing; the names are read
        // when the view is created.
        if (listView != null) {
            listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.xpk_mydownload_item, getNames()));
        }
    }
}
