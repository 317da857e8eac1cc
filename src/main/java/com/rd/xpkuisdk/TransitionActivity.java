/*
 * Shows a list of transition styles built from the editor's shared style table and a seek bar for
 * the duration, then returns the choice to the caller. onCreate fills the adapter, selects the
 * incoming style and sets the bar from the incoming time. getTime turns the bar's progress back
 * into milliseconds, and both the time label and the result use it.
 */
package com.rd.xpkuisdk;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.rd.xpkuisdk.model.TransitionStyle;
import com.rd.xpkuisdk.model.TransitionStyleItem;
import com.rd.xpkuisdk.musiclist.TransitionAdapter;
import com.rd.xpkuisdk.ui.HorizontalListViewEx;
import com.rd.xpkuisdk.ui.SwitchButton;
import com.rd.xpkuisdk.utils.TimeFormat;

/**
 * The transition of a gap between two clips: its style (VideoEditActivity.transitionStyles, "none"
 * first) and how long it lasts, 0.3 to 2 s. In: transition_type (the style id; -1: none yet) and
 * transition_time (ms). Confirm returns transition_type, transition_time and
 * transition_apply_to_all (true: for every gap).
 */
public class TransitionActivity extends BaseActivity {
    private static final int MIN_TIME = 300;
    private static final int MAX_TIME = 2000;
    private static final int STEP = 100;
    private TransitionAdapter styleAdapter;
    private SeekBar timeBar;
    private SwitchButton applyToAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = getString(R.string.transition);
        setContentView(R.layout.activity_transition);
        setViewText(R.id.title, pageName);
        SparseArray<TransitionStyle> styles = VideoEditActivity.transitionStyles;
        styleAdapter = new TransitionAdapter();
        for (int i = 0; i < styles.size(); i++) {
            TransitionStyle style = styles.valueAt(i);
            styleAdapter.add(new TransitionStyleItem(this, style.getStyleInfo(), style.getId(), null));
        }
        HorizontalListViewEx styleList = (HorizontalListViewEx) findViewById(R.id.hlv_transition_styles);
        styleList.setContainer((LinearLayout) findViewById(R.id.ll_transition_styles));
        styleList.setListAdapter(styleAdapter);
        int type = getIntent().getIntExtra("transition_type", -1);
        // The incoming value is used directly as a list position. Both -1 and 0 select the first
        // row.
        styleAdapter.selectPosition(type > 0 ? type : 0);

        applyToAll = (SwitchButton) findViewById(R.id.sbApplyToAll);
        timeBar = (SeekBar) findViewById(R.id.sbTransitionTime);
        // The bar counts 100 ms steps: (2000 - 300) / 100 = 17. Progress 0 means 300 ms and
        // progress 17 means 2000 ms.
        timeBar.setMax((MAX_TIME - MIN_TIME) / STEP);
        timeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setViewText(R.id.tvTransitionTime, TimeFormat.format(getTime(), true, false));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Milliseconds become a step by integer division. For example, 850 ms gives (850 - 300) /
        // 100 = 5, which shows as 800 ms. A time under 300 ms gives a negative progress, which
        // SeekBar clamps to 0.
        timeBar.setProgress((getIntent().getIntExtra("transition_time", TransitionStyle.DEFAULT_DURATION) - MIN_TIME) / STEP);
        // The label is set directly because setProgress does not call the listener when the
        // progress stays unchanged, as it does for 0 (300 ms).
        setViewText(R.id.tvTransitionTime, TimeFormat.format(getTime(), true, false));
    }

    private int getTime() {
        return MIN_TIME + timeBar.getProgress() * STEP;
    }

    @Override
    public void clickView(View view) {
        if (view.getId() == R.id.ebtnSure) {
            setResult(RESULT_OK, new Intent().putExtra("transition_type", styleAdapter.getCurrentPosition())
                    .putExtra("transition_time", getTime())
                    .putExtra("transition_apply_to_all", applyToAll.isChecked()));
            finish();
        } else if (view.getId() == R.id.ebtnCancel) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
