/*
 * Shows a pager with two transition pages: page 0 is the web transition list in select mode and
 * page 1 manages downloaded transitions, with showTab keeping the title, the right button and the
 * pager in step. The launching intent gives a current transition name. A receiver that is
 * registered only while the activity is resumed can replace that name with the "webtransitioninfo"
 * broadcast. Leaving by the back button or by a close broadcast returns the held name through
 * returnResult. A "checkTransEd" broadcast instead returns the name it carries, so every way out
 * delivers a name to the caller.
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
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rd.lib.ui.ExtButton;
import com.rd.xpkuisdk.fragment.MyDownloadTransitionFragment;
import com.rd.xpkuisdk.fragment.WebTransitionFragment;
import com.rd.xpkuisdk.ui.ExtViewPagerNoScroll;

import java.util.ArrayList;

/**
 * 更多转场
 */
public class MoreTransitionActivity extends BaseActivity {
    private WebTransitionFragment webFragment;
    private MyDownloadTransitionFragment downloadFragment;
    private TextView titleView;
    private ExtButton rightButton;
    private TransitionPagerAdapter pagerAdapter;
    private ExtViewPagerNoScroll viewPager;
    private TransitionActionReceiver actionReceiver;
    private IntentFilter intentFilter;
    /**
     * The "无" default is overwritten in onCreate by the launch extra; getStringExtra yields null
     * when that extra is absent, and null is what would then be returned.
     */
    private String transitionName = "无";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        transitionName = getIntent().getStringExtra("TransitionArtName");
        actionReceiver = new TransitionActionReceiver();
        // Of the five actions, only "完成按钮" is ignored outright by the receiver; the other four are
        // each handled.
        intentFilter = new IntentFilter();
        intentFilter.addAction("完成按钮");
        intentFilter.addAction("标题栏");
        intentFilter.addAction("webtransitioninfo");
        intentFilter.addAction("关闭返回");
        intentFilter.addAction("checkTransEd");
        // The layout must be set before initViews, because initViews looks up its views by id.
        setContentView(R.layout.activity_more_transition);
        initViews();
    }

    @Override
    protected void onResume() {
        // Registering here and unregistering in onPause keeps the two calls paired, so the
        // receiver gets broadcasts only while the activity is resumed.
        registerReceiver(actionReceiver, intentFilter);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(actionReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        actionReceiver = null;
    }

    /**
     * Sets up the title, the right button, selectMode and the download refresh for the target
     * page, then moves the pager if it is not already on pos.
     */
    private void showTab(int pos) {
        switch (pos) {
            case 0:
                titleView.setText(R.string.activity_label_select_transition);
                rightButton.setVisibility(ExtButton.VISIBLE);
                webFragment.selectMode = true;
                webFragment.onStart();
                break;
            case 1:
                titleView.setText(R.string.activity_label_manage_transition);
                webFragment.selectMode = false;
                rightButton.setVisibility(ExtButton.GONE);
                downloadFragment.refresh();
                break;
        }
        // setCurrentItem fires onPageSelected, which re-enters showTab with the same pos. Because
        // the current item now matches, the pager is not moved a second time, though the page
        // setup repeats.
        if (viewPager.getCurrentItem() != pos) {
            viewPager.setCurrentItem(pos, true);
        }
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(R.string.activity_label_select_transition);
        rightButton = (ExtButton) findViewById(R.id.right);
        // A resource id of 0 clears the button's background, leaving only its text.
        rightButton.setBackgroundResource(0);
        rightButton.setText(R.string.activity_label_manage_transition);
        rightButton.setVisibility(ExtButton.VISIBLE);
        findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch to page 1 happens only if the web fragment agrees to be left.
                if (webFragment.checkCanLeave(false)) {
                    showTab(1);
                }
            }
        });
        viewPager = (ExtViewPagerNoScroll) findViewById(R.id.transitionpager);
        viewPager.setScrollDuration(200);
        pagerAdapter = new TransitionPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Only onPageSelected acts; the other two callbacks just log the scroll state and offsets.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
                Log.e("onPageScrollStateChanged...", "/。。。" + arg0);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                Log.e("onPageScrolled...", arg2 + "        " + arg0);
            }

            @Override
            public void onPageSelected(int arg0) {
                Log.e("onPageSelected...", arg0 + "   /。。。");
                showTab(arg0);
            }
        });
    }

    /**
     * Puts the name under "checkTransDes" with RESULT_OK and finishes, so the caller reads the
     * chosen transition from that key.
     */
    protected void returnResult(String name) {
        Intent intent = new Intent();
        intent.putExtra("checkTransDes", name);
        setResult(RESULT_OK, intent);
        finish();
    }

    private class TransitionActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The "内容" text is shown only on page 1; on page 0 the title is reset to the
            // select-transition label.
            if (action.equals("标题栏")) {
                String title = intent.getStringExtra("内容");
                if (viewPager.getCurrentItem() == 1)
                    titleView.setText(title);
                else
                    titleView.setText(R.string.activity_label_select_transition);
            } else if (!action.equals("完成按钮")) {
                // This stores the name without leaving, so a later back press or close broadcast
                // returns it instead of the launch value.
                if (action.equals("webtransitioninfo")) {
                    transitionName = intent.getStringExtra("checkTransDes");
                } else if (action.equals("关闭返回")) {
                    // A missing "是否关闭" extra counts as true, so the activity returns
                    // transitionName and closes; an explicit false switches to page 1 instead.
                    if (intent.getBooleanExtra("是否关闭", true))
                        returnResult(transitionName);
                    else
                        showTab(1);
                } else if (action.equals("checkTransEd")) {
                    // This returns the broadcast's own name, not the stored transitionName.
                    returnResult(intent.getStringExtra("checkTransDes"));
                } else {
                    Log.d("weizhi ...", intent.getAction());
                }
            }
        }

    }

    private class TransitionPagerAdapter extends FragmentPagerAdapter {
        /**
         * Positions match list indices: 0 is the web page and 1 the download page, two pages in
         * all.
         */
        private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

        public TransitionPagerAdapter(FragmentManager fm) {
            super(fm);
            webFragment = new WebTransitionFragment();
            downloadFragment = new MyDownloadTransitionFragment();
            fragments.add(webFragment);
            fragments.add(downloadFragment);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a recreation the pager shows the pages the fragment manager restored, not those
            // made above: the fields are pointed at those shown.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Keeps getItem and the fields on the same instance the pager placed in the container.
            fragments.set(position, fragment);
            if (position == 0) {
                webFragment = (WebTransitionFragment) fragment;
            } else {
                downloadFragment = (MyDownloadTransitionFragment) fragment;
            }
            return fragment;
        }

    }

    @Override
    public void onBackPressed() {
        // From page 1, back goes to page 0. From page 0, the stored transitionName is returned
        // only if the web fragment agrees to be left, so even a back press delivers a result.
        if (viewPager.getCurrentItem() == 1)
            showTab(0);
        else if (viewPager.getCurrentItem() == 0) {
            if (webFragment.checkCanLeave(true))
                returnResult(transitionName);
        }
    }
}
