/*
 * Shows an overlay that edits one theme title's text in an EditText laid over the title's
 * on-screen rectangle, and saves the change through ThemeManager. A single static instance is
 * reused: show places it in flTopLevelContainer on the back stack, and closeIfShown or a tap on
 * the dimmed background pops it. setTitleItem and setTextScale must be called before the view is
 * created, because onViewCreated and onStart read what they set. The host activity must be both an
 * AudioEditHost and a VideoEditActivity, because the fragment casts it to each.
 */
package com.rd.xpkuisdk.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.rd.xpkuisdk.AudioEditHost;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.VideoEditActivity;
import com.rd.xpkuisdk.theme.manager.ThemeManager;
import com.rd.xpkuisdk.theme.model.title.ThemeTitleItem;

public class ThemeTitleEditorFragment extends Fragment {
	private static String TAG = "ThemeTitleEditorFragment";
	/**
	 * Shared by show and closeIfShown; it keeps the last fragment created, even after that
	 * fragment is popped.
	 */
	private static ThemeTitleEditorFragment instance;
	private Rect anchorRect;
	private EditText editText;
	private ThemeTitleItem titleItem;
	private float textScale;
	private AudioEditHost host;

	public static ThemeTitleEditorFragment show(FragmentManager fm,
			Rect anchorRect) {
		// If a fragment with this tag is already in the manager, the existing instance is returned
		// and its anchorRect is left unchanged.
		Fragment fragByTag = fm.findFragmentByTag(TAG);
		if (fragByTag != null) {
			return instance;
		}
		if (instance == null)
			instance = new ThemeTitleEditorFragment();

		instance.anchorRect = anchorRect;
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.flTopLevelContainer, instance, TAG);
		ft.addToBackStack(TAG);
		ft.commit();
		return instance;
	}

	public static boolean closeIfShown(boolean apply) {
		// Acts only when the instance is attached and the back stack has entries; apply chooses
		// between saving and discarding. The result is false in every case.
		if (instance != null) {
			if (instance.getActivity() != null
					&& instance.getActivity().getSupportFragmentManager()
							.getBackStackEntryCount() > 0) {
				if (apply)
					instance.saveAndClose();
				else
					instance.close();
			}
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		host = (AudioEditHost) getActivity();
		return inflater.inflate(R.layout.theme_edit_title_pw, container, false);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ViewGroup vgContainer = (ViewGroup) view
				.findViewById(R.id.vgThemeTitleEditor);
		vgContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the dimmed area closes the editor without saving.
				getActivity().getSupportFragmentManager().popBackStackImmediate();
			}
		});
		vgContainer.setBackgroundColor(Color.argb(100, 0, 0, 0));
		editText = (EditText) view.findViewById(R.id.etThemeTitle);
		editText.setText(titleItem.getText()); // once: a restart keeps what is typed
	}

	@Override
	public void onStart() {
		super.onStart();
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) editText
				.getLayoutParams();
		lp.topMargin = anchorRect.top - editText.getPaddingTop();// 需要减去上边距
		editText.setLayoutParams(lp);
		// The minimum size is the anchor plus the padding, so the text area covers at least the
		// anchor rectangle.
		editText.setMinHeight(anchorRect.height() + editText.getPaddingTop()
				+ editText.getPaddingBottom());
		editText.setMinWidth(anchorRect.width() + editText.getPaddingLeft()
				+ editText.getPaddingRight());


		// The size in pixels is the title's scale times textScale; for example, 1.5 × 24 gives 36
		// px.
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleItem.getScale()
				* textScale);
		editText.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isAdded()) // closed within the 200 ms
					return;
				((InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
				editText.requestFocus();
				editText.setFocusable(true);
				editText.setFocusableInTouchMode(true);
			}
		}, 200);
	}

	protected boolean saveAndClose() {
		String newText = editText.getText().toString();
		// Empty or unchanged text is not saved, but the editor still closes.
		if (!TextUtils.isEmpty(newText) && !TextUtils.equals(titleItem.getText(), newText)) {
			titleItem.setText(editText.getText().toString());
			if (ThemeManager.getInstance().saveTheme(titleItem)) {
				// After a successful save, the playback position is read, the play icon is updated
				// and playback seeks back to that position.
				int pos = host.getPlaybackPosition();
				host.updatePlayIcon();
				host.seekTo(pos);
			}
		}
		return close();
	}

	/**
	 * Pops the back stack at once; the fragment must be attached, because getActivity is used.
	 */
	public boolean close() {
		return getActivity().getSupportFragmentManager().popBackStackImmediate();
	}

	@Override
	public void onDestroyView() {
		((VideoEditActivity) getActivity()).showExportButton();
		// The keyboard is hidden using the EditText's window token while the view still exists;
		// the export button was shown again just before.
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		super.onDestroyView();
	}

	public void setTitleItem(ThemeTitleItem item) {
		this.titleItem = item;
	}

	public void setTextScale(float v) {
		textScale = v;
	}
}
