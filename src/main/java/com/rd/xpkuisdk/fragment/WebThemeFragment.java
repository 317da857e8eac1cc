/*
 * Hosts a web page listing downloadable themes and connects it to native code through a JavaScript
 * interface. The page asks for a download by id and URL. Each download is tracked in a map keyed
 * by that id, and its progress and completion are pushed back to the page through a Handler that
 * calls page functions. A finished zip is unzipped into the theme directory and registered with
 * the theme session under the name read from its JSON config. Choosing an installed theme
 * broadcasts its name, and leaving while downloads run first asks whether to cancel them.
 */
package com.rd.xpkuisdk.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.rd.downfile.utils.DownLoadUtils;
import com.rd.downfile.utils.IDownFileListener;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.manager.IThemeSession;
import com.rd.xpkuisdk.theme.model.ThemeInfo;
import com.rd.xpkuisdk.utils.DialogUtils;
import com.rd.xpkuisdk.utils.DirectoryUtils;
import com.rd.xpkuisdk.utils.FileUtils;
import com.rd.xpkuisdk.ui.RdWebView;
import com.rd.xpkuisdk.web.IJSTheme;
import com.rd.xpkuisdk.web.WebUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebThemeFragment extends BaseV4Fragment {
	/**
	 * Replaced by the page title whenever the web view reports one.
	 */
	private String title = "主题";
	private RdWebView webView;
	private View rootView;
	/**
	 * Running downloads keyed by the id the page supplied. Entries are removed on finish or
	 * cancel, and the map's size decides whether reloads and leaving are allowed.
	 */
	private HashMap<Long, DownLoadUtils> downloads;

	private final String fileType = "zip";
	public boolean selectMode = true;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,Bundle savedInstanceState) {
		// A new map is made on every view creation, so downloads started under an earlier view are
		// no longer tracked.
		downloads = new HashMap<Long, DownLoadUtils>();
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.xpk_webmv_layout, container, false);
			webView = (RdWebView) rootView.findViewById(R.id.mwebmv_view);
			webView.setTitleListener(new RdWebView.TitleListener() {
				@Override
				public void onTitleChanged(String title) {
					WebThemeFragment.this.title=title;
				}
			});
		}
		// The JS interface is added on every call, including when the cached view is reused.
		webView.addJsInterface(jsTheme);

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Skips reloading while the page is visible and downloads are still running, so returning
		// to the fragment keeps the page and its progress display.
		if (!(webView.getVisibility() == View.VISIBLE && downloads.size() > 0)) {
			if (selectMode) {
				webView.loadUrl(WebUtils.themelist(IThemeSession.getInstance().getThemeParam()));
				// 设置刷新监听事件
				webView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Pull-to-refresh reloads only when nothing is downloading.
						if (downloads.size() < 1){
							webView.loadUrl(WebUtils.themelist(IThemeSession.getInstance().getThemeParam()));
						}
					}
				});
			}
		}
	}
	@Override
	public void onResume() {
		webView.resume();
		super.onResume();
	}
	@Override
	public void onPause() {
		if (webView != null)
			webView.pause();
		super.onPause();

	}
	@Override
	public void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}
	private IJSTheme jsTheme = new IJSTheme() {

		@Override
		@JavascriptInterface
		public void DownTheme(String downloadId, String id, String url) {
			// The id argument is unused; downloadId must parse as a long, or startDownload throws
			// NumberFormatException.
			startDownload(url, downloadId, "theme");
		}

		@Override
		@JavascriptInterface
		public void useTheTheme(String id, String fileName) {
			// Does nothing when the session has no theme with this id.
			ThemeInfo themeInfo=IThemeSession.getInstance().findTheme(id);
			if (themeInfo!=null){
				sendCheckBroadcast(themeInfo.getName());
			}
		}
	};

	/**
	 * 发送消息
	 */
	private void sendCheckBroadcast(String themes) {
		// The name goes under "checkTransDes", the same key ThemeListFragment reads from its
		// result intent.
		Intent intent = new Intent("checkTransEd");// 自定义广播
		intent.putExtra("checkTransDes", themes);
		getActivity().sendBroadcast(intent);
	}

	private final int MSG_PROGRESS = 2;
	private final int MSG_DONE = 3;
	private final int MSG_CANCELED = 4;
	/**
	 * Created with the fragment, so it runs on the looper of the thread that built the fragment;
	 * download callbacks post here before the web view is touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PROGRESS:
				// arg1 is the download id cut to an int and arg2 the progress value, e.g. id 7 at
				// 40 gives progress1('7',40 ).
				webView.loadUrl("javascript:progress1('" + String.valueOf(msg.arg1) + "'," + msg.arg2 + " )");
				break;
			case MSG_DONE:
				webView.loadUrl("javascript:downend('" + msg.obj.toString() + "' )");
				break;
			default:
				break;
			}
		}
	};

	private void startDownload(String url, String downloadId, String fileName) {
		long id=Long.parseLong(downloadId);
		DownLoadUtils downLoadUtils=new DownLoadUtils(id, url, fileType);
		downloads.put(id, downLoadUtils);
		downLoadUtils.DownFile(new IDownFileListener() {
			@Override
			public void onProgress(long id, int progress) {
				handler.sendMessage(handler.obtainMessage(MSG_PROGRESS, (int) id, progress));
			}
			@Override
			public void Finished(long id, String rePath) {
				File zip = new File(rePath);
				if (zip.exists()) {
					try {
						// Expands the zip into the theme directory; the path unzip returns becomes
						// the theme path.
						String themeDir = DirectoryUtils.unzip(zip.getAbsolutePath(), FileUtils.getThemeDir());
						ThemeInfo themeInfo=new ThemeInfo();
						themeInfo.setId((int)id);
						themeInfo.setPath(themeDir);
						// The config file name comes from ThemeInfo. With an empty config or a
						// JSON error the theme is not saved, but the zip is still deleted and the
						// page is still told the download ended.
						String config=DirectoryUtils.readFile(themeInfo.getDir()+themeInfo.getFileName(".json"));
						if (!TextUtils.isEmpty(config)){
							try {
								JSONObject json = new JSONObject(config);
								String themeName = json.getString("theme");
								themeInfo.setName(themeName);
                                IThemeSession.getInstance().saveTheme(themeInfo.getId(), themeInfo.getName(), themeInfo.getDir());
							} catch (JSONException e) {
							}
						}
						
						// Reached only when unzipping succeeded; an IOException skips both the
						// delete and the page notification.
						zip.delete();
						handler.sendMessage(handler.obtainMessage(MSG_DONE, String.valueOf(id)));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The entry is dropped in every case, including a missing zip or a failed unzip.
				downloads.remove(id);
			}
			@Override
			public void Canceled(long id) {
				Log.e("Canceled", id+"/.....");
				downloads.remove(id);
				handler.sendMessage(handler.obtainMessage(MSG_CANCELED, String.valueOf(id)));
			}
		});
	}
	/***
	 * 退出提示，有下载任务时先弹框确认是否取消
	 * 
	 * @return 是否可以直接返回
	 */
	public boolean checkCanLeave(final boolean isQuit) {
		// Returns true only when leaving is allowed right away. While downloads run, a dialog is
		// shown and false is returned; confirming cancels every download and sends the close
		// broadcast with isQuit, while declining only closes the dialog.
		boolean isBack = false;
		if (webView.getVisibility() == View.VISIBLE) {
			if (downloads.size() > 0) {
				DialogUtils.createConfirmDialog(
						getActivity(), "温馨提示", "正在下载,是否取消", "确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int id) {
								dialog.dismiss();
								Iterator<Map.Entry<Long, DownLoadUtils>> iter = downloads.entrySet().iterator();
								while (iter.hasNext()) {// 判斷是否還有元素
									Map.Entry<Long, DownLoadUtils> entry = iter.next();// 取出该元素
									entry.getValue().setCancel();
								}
								// Emptied after cancelling, so later leave checks and refreshes
								// see no running downloads.
								downloads.clear();
								sendCloseBroadcast(isQuit);
							}
						}, "取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int id) {
								dialog.dismiss();
							}
						}, false, null).show();
			} else {
				isBack = true;
			}
		} else {
			isBack = true;
		}
		return isBack;

	}
	/**
	 * 发送退出消息
	 */
	private void sendCloseBroadcast(Boolean isQuit) {
		Intent intent = new Intent("关闭返回");// 自定义广播
		intent.putExtra("是否关闭", isQuit);
		getActivity().sendBroadcast(intent);

	}
}
