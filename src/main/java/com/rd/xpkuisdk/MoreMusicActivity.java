/*
 * The three list fragments report to this screen through broadcasts: the receiver either returns a
 * song at once, keeps an online song until the done button is pressed, or changes the title, the
 * done button or the tab bar. The pager and the tab row stay in step through showTab, which every
 * page change and the first page go through.
 */
package com.rd.xpkuisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rd.xpkuisdk.fragment.HistoryMusicFragment;
import com.rd.xpkuisdk.fragment.LocalMusicFragment;
import com.rd.xpkuisdk.fragment.WebMusicFragment;
import com.rd.xpkuisdk.model.AudioMusicInfo;

/**
 * The music library that the soundtrack panel opens (request 0xe2): the device's songs, the songs
 * used before and the online songs. The song chosen (a list row's "add" button, or the online
 * song downloaded or picked and then "done") goes back under "musicinfo.....".
 */
public class MoreMusicActivity extends BaseActivity {
    /**
     * The tabs are in the same order as the pager's pages, 0 device, 1 used before, 2 online; the
     * position checks in showTab depend on it.
     */
    private static final int[] TABS = {R.id.tab_local, R.id.tab_history, R.id.tab_web};
    private LocalMusicFragment localFragment;
    private HistoryMusicFragment historyFragment;
    private ViewPager viewPager;
    private TextView titleView;
    private Button rightButton;
    /**
     * The online song last picked, held until the done button sends it; null until one is picked.
     */
    private AudioMusicInfo webMusic;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("item_add".equals(action)) {
                // A row's add button ends the screen with that song straight away.
                returnResult((AudioMusicInfo) intent.getParcelableExtra("内容"));
            } else if ("webmusicinfo".equals(action)) {
                webMusic = intent.getParcelableExtra("内容");
            } else if ("完成按钮".equals(action)) {
                // Whatever text the fragment sends becomes the button's label, and the button
                // stays shown on any tab until showTab hides it again.
                rightButton.setText(intent.getStringExtra("内容"));
                rightButton.setVisibility(View.VISIBLE);
            } else if ("标题栏".equals(action)) {
                titleView.setText(intent.getStringExtra("内容"));
            } else if ("隐藏控制按钮".equals(action)) {
                // The tab row's visibility follows "是否显示", shown when the extra is absent.
                setViewVisible(R.id.music_tabs, intent.getBooleanExtra("是否显示", true));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = "MoreMusicActivity";
        setContentView(R.layout.activity_more_music);
        titleView = (TextView) findViewById(R.id.title);
        rightButton = (Button) findViewById(R.id.right);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no online song picked yet, the button does nothing.
                if (webMusic != null) {
                    returnResult(webMusic);
                }
            }
        });
        findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        localFragment = new LocalMusicFragment();
        historyFragment = new HistoryMusicFragment();
        final Fragment[] pages = {localFragment, historyFragment, new WebMusicFragment()};
        viewPager = (ViewPager) findViewById(R.id.music_pager);
        // A limit of 2 keeps all three pages alive, so no fragment is torn down when the user
        // moves two pages away.
        viewPager.setOffscreenPageLimit(pages.length - 1);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTab(position);
            }
        });
        for (int i = 0; i < TABS.length; i++) {
            final int position = i;
            findViewById(TABS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A page change made here reaches showTab through onPageSelected.
                    viewPager.setCurrentItem(position, true);
                }
            });
        }
        IntentFilter filter = new IntentFilter("item_add");
        for (String action : new String[]{"webmusicinfo", "完成按钮", "标题栏", "隐藏控制按钮"}) {
            filter.addAction(action);
        }
        // The receiver is registered here and unregistered in onDestroy, so it hears the fragments
        // for the whole life of the screen.
        registerReceiver(receiver, filter);
        // The pager does not report its first page as selected, so the first tab is shown by hand;
        // the fragments are not resumed yet, so no list is refreshed.
        showTab(0);
    }

    /** Shows the page's title and state; a list that went stale (a download, a scan) is rebuilt. */
    private void showTab(int position) {
        for (int i = 0; i < TABS.length; i++) {
            findViewById(TABS[i]).setSelected(i == position);
        }
        titleView.setText(((TextView) findViewById(TABS[position])).getText());
        // The done button shows only on the online tab, and only once an online song is picked.
        rightButton.setVisibility(position == 2 && webMusic != null ? View.VISIBLE : View.GONE);
        // Only a resumed fragment is asked to refresh its list.
        if (position == 0 && localFragment.isResumed()) {
            localFragment.refreshIfNeeded();
        } else if (position == 1 && historyFragment.isResumed()) {
            historyFragment.refreshIfNeeded();
        }
    }

    private void returnResult(AudioMusicInfo music) {
        // setResult comes before finish so the caller receives the song.
        setResult(RESULT_OK, new Intent().putExtra("musicinfo.....", music));
        finish();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
