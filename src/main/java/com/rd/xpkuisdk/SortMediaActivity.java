package com.rd.xpkuisdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.model.VideoOb;
import com.rd.xpkuisdk.musiclist.EditPreviewAdapter;
import com.rd.xpkuisdk.ui.AddItem;
import com.rd.xpkuisdk.ui.DraggableGridView;

import java.util.ArrayList;

/**
 * Reorders the clips by dragging them in a grid (a long press picks one up). Confirm returns the
 * clips in their new order (sort_media_list) with the gaps (sort_additem_list), which stay in
 * place, and the VideoObs (sort_meidaob_list), which the caller finds by their clips' ids.
 */
public class SortMediaActivity extends BaseActivity {
    private ArrayList<AddItem> addItems;
    private ArrayList<VideoOb> videoObs;
    private EditPreviewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = getString(R.string.sort_media);
        setContentView(R.layout.activity_sort_media);
        setViewText(R.id.title, pageName);
        Intent intent = getIntent();
        addItems = intent.getParcelableArrayListExtra("sort_additem_list");
        videoObs = intent.getParcelableArrayListExtra("sort_meidaob_list");
        ArrayList<MediaObject> mediaList = intent.getParcelableArrayListExtra("sort_media_list");
        adapter = new EditPreviewAdapter(this, getLayoutInflater());
        adapter.setListener(new EditPreviewAdapter.Listener() {
            @Override
            public boolean isLocked(int position) {
                // A clip is locked only when the first VideoOb with its id has kind 1. A clip with
                // no VideoOb is not locked.
                MediaObject media = adapter.getItem(position);
                for (VideoOb vob : videoObs) {
                    if (vob.media.getId() == media.getId()) {
                        return vob.kind == 1;
                    }
                }
                return false;
            }

            @Override
            public void onRemoveRequested(int position) {
                // Only a dragged clip is selected here, so no remove button can be pressed.
            }
        });
        // The grid starts in the order received, and its order at confirm is the order returned.
        for (MediaObject media : mediaList) {
            adapter.addItem(media);
        }
        DraggableGridView grid = (DraggableGridView) findViewById(R.id.gridSort);
        grid.setAdapter(adapter);
        grid.setDragStartListener(new DraggableGridView.DragStartListener() {
            @Override
            public void onDragStart(int position, View view) {
            }

            @Override
            public void onDragEnd() {
                // -1 clears the selection once the dragged clip is dropped.
                adapter.setSelectedIndex(-1);
            }
        });
    }

    @Override
    public void clickView(View view) {
        if (view.getId() == R.id.ebtnSure) {
            // The items are copied into a new list, so the result holds the order at confirm. The
            // gaps and VideoObs go back as received.
            setResult(RESULT_OK, new Intent().putExtra("sort_media_list", new ArrayList<MediaObject>(adapter.getItems()))
                    .putExtra("sort_additem_list", addItems).putExtra("sort_meidaob_list", videoObs));
            finish();
        } else if (view.getId() == R.id.ebtnCancel) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The adapter is let go before the activity's own teardown.
        adapter.release();
        super.onDestroy();
    }
}
