/*
 * Lets the user walk the folders under external storage and then scan the folder on screen for
 * music. The field folder holds the folder being listed, and three handlers share it: list taps
 * open a subfolder, the left button and back move up, and the right button scans. scan passes that
 * single folder to MusicLibrary.load on a background thread while a ScanDialog is shown. The
 * dialog's listener either broadcasts the update and closes the activity on completion, or sets
 * the library's cancel flag.
 */
package com.rd.xpkuisdk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rd.xpkuisdk.manager.SdkManager;
import com.rd.xpkuisdk.model.MusicLibrary;
import com.rd.xpkuisdk.utils.BackgroundRunner;
import com.rd.xpkuisdk.utils.ScanDialog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The custom scan that the local music list opens: browses the device's folders and scans the
 * one shown for songs; the songs found join the local list ("intent_update" with
 * "siahtseeingUpdate").
 */
public class SightseeingFileActivity extends BaseActivity {
    /**
     * Top of the browse range: onBackPressed leaves the activity here instead of going to the
     * parent folder.
     */
    private final File root = Environment.getExternalStorageDirectory();
    /**
     * The folder currently listed; show() sets it before filling the adapter, so taps and scans
     * always refer to what is on screen.
     */
    private File folder = root;
    private ArrayAdapter<String> adapter;
    private TextView titleView;
    private MusicLibrary library;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = "SightseeingFileActivity";
        setContentView(R.layout.activity_sightseeing_file);
        SdkManager.getInstance().init(this);
        library = new MusicLibrary(this);
        titleView = (TextView) findViewById(R.id.title);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.file_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds bare names, so each name is resolved against the folder on
                // screen; tapping a plain file does nothing.
                File file = new File(folder, adapter.getItem(position));
                if (file.isDirectory()) {
                    show(file);
                }
            }
        });
        findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scan();
            }
        });
        // The first listing, which starts at the storage root.
        show(root);
    }

    /** Lists the folder's folders, then its files. */
    private void show(File folder) {
        this.folder = folder;
        titleView.setText(folder.getAbsolutePath());
        adapter.clear();
        // Two passes over the folder, first with directories == true and then false, so all
        // subfolders come before files; each pass is sorted on its own and names starting with "."
        // are skipped.
        for (final boolean directories : new boolean[]{true, false}) {
            File[] files = folder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isDirectory() == directories && !file.getName().startsWith(".");
                }
            });
            // listFiles returns null when the folder cannot be read; that pass then adds nothing.
            if (files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    adapter.add(file.getName());
                }
            }
        }
    }

    private void scan() {
        // The scan covers only the folder on screen, passed as a one-element list.
        final ArrayList<String> folders = new ArrayList<String>();
        folders.add(folder.getAbsolutePath());
        ScanDialog dialog = new ScanDialog(this);
        dialog.setScanListener(new ScanDialog.ScanListener() {
            @Override
            public void onScanComplete() {
                // Tells the local music list to reload, then closes this browser.
                sendBroadcast(new Intent("intent_update").putExtra("siahtseeingUpdate", true));
                finish();
            }

            @Override
            public void onCancel() {
                // Cancelling only sets the library's flag; the background load started below is
                // expected to check it.
                library.setScanCancelled(true);
            }
        });
        // The library is given the dialog before loading starts.
        library.setScanDialog(dialog);
        dialog.show();
        // The load runs off the main thread so the dialog stays responsive.
        BackgroundRunner.execute(new Runnable() {
            @Override
            public void run() {
                library.load(2, folders);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back walks up one level at a time until the root is reached, and only then closes the
        // activity.
        if (folder.equals(root)) {
            super.onBackPressed();
        } else {
            show(folder.getParentFile());
        }
    }
}
