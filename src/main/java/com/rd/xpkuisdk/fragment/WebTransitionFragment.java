/*
 * Hosts a web page of downloadable transitions and connects it to native code through a JavaScript
 * interface, with the completion work done on the main thread. A download request builds a
 * TransitionInfo and tracks its downloader by id, and the download callbacks post messages to a
 * main-looper Handler. On completion that handler unzips the archive into a folder named after the
 * transition and checks that the folder stays inside the transition directory. It then fills in
 * the file paths, saves the transition in the session, tells the page and broadcasts the name.
 * Picking an installed transition broadcasts its name, and leaving while downloads run first asks
 * whether to cancel them.
 */
package com.rd.xpkuisdk.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.rd.downfile.utils.DownLoadUtils;
import com.rd.downfile.utils.IDownFileListener;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.manager.TransitionSession;
import com.rd.xpkuisdk.model.TransitionInfo;
import com.rd.xpkuisdk.utils.DialogUtils;
import com.rd.xpkuisdk.utils.DirectoryUtils;
import com.rd.xpkuisdk.utils.FileUtils;
import com.rd.xpkuisdk.ui.RdWebView;
import com.rd.xpkuisdk.web.IJSWebTransition;
import com.rd.xpkuisdk.web.WebUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WebTransitionFragment extends BaseV4Fragment {

	private RdWebView webView;
	private View rootView;

	/**
	 * Running downloads keyed by transition id; an entry is removed when its completion message is
	 * handled or on cancel.
	 */
	private HashMap<Long, DownLoadUtils> downloads;
	public boolean selectMode = true;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,Bundle savedInstanceState) {
		downloads = new HashMap<Long, DownLoadUtils>();
		// Bound to the main looper, so progress and completion work, including unzipping and web
		// view calls, runs on the UI thread whatever thread the download callbacks use. It is
		// recreated with every view.
		handler = new Handler(getActivity().getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 2:
					// arg1 is the id cut to an int and arg2 the progress value, e.g. id 12 at 55
					// gives progress1('12',55 ).
					webView.loadUrl("javascript:progress1('" + String.valueOf(msg.arg1) + "'," + String.valueOf(msg.arg2) + " )");
					break;
				case 3://下載完成
					TransitionInfo trans = (TransitionInfo) msg.obj;
					if (trans != null) {
						boolean bResult=true;
						File zip = new File(trans.getZipPath());
						String projectPath=zip.getName();
						if (zip.exists()) {
							String transPath =null;
							try {
								// The folder name comes from the page's request, so it is checked
								// below before anything is written.
								String transDir = FileUtils.getTransitionDir()+ trans.getTransitionName()+"/";
								if (!isInsideDir(transDir, FileUtils.getTransitionDir())) {
									throw new IOException("Invalid transition name: " + trans.getTransitionName());
								}
								// Any IOException, from the check or from the unzip, marks the
								// download as failed.
								transPath = DirectoryUtils.unzip(zip.getAbsolutePath(), transDir);
							} catch (IOException e) {
								e.printStackTrace();
								bResult=false;
							}
							// The zip is deleted whether or not unzipping worked.
							FileUtils.deleteFile(trans.getZipPath());
							if (bResult) {
								// Paths are built by plain concatenation onto the folder unzip
								// returned: the zip's file name, icon.png, and the transition name
								// plus .kxfx, e.g. the name "fade" gives fade.kxfx.
								trans.setPath(transPath+projectPath);
								trans.setIconPath(transPath+"icon.png");
								trans.setProjectPath(transPath+trans.getTransitionName()+".kxfx");
							}
						}
						downloads.remove(trans.getId()); // ended, whether or not it could be used
						// On failure the page gets no downend call and nothing is saved or
						// broadcast.
						if (bResult) {
							webView.loadUrl("javascript:downend('"+String.valueOf(trans.getId())+"' )");
							TransitionSession.getInstance().saveTransition(trans);
							sendInfoBroadcast(trans.getTransitionName());
						}
					}
					break;
				// Message 4, sent on cancel, ends here and does nothing.
				default:
					break;
				}
			}
		};
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.xpk_webtransition_layout, container, false);
			webView = (RdWebView) rootView.findViewById(R.id.mwetransition_view);
			webView.setTitleListener(new RdWebView.TitleListener() {
				@Override
				public void onTitleChanged(String title) {

				}
			});
		}
		// Added on every call; after onDestroyView both the view and the web view are new.
		webView.addJsInterface(jsTransition);

		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Unlike the theme page, the list is reloaded on every start in select mode, even while
		// downloads run.
		if (selectMode) {
			webView.loadUrl(WebUtils.transitionlist()+"&transitidstr=" + TransitionSession.getInstance().getTransitionParam());
			// 设置刷新监听事件
			webView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// Refresh reloads only when no download is tracked.
					if (downloads.size() <= 0) {
						webView.loadUrl(WebUtils.transitionlist()+"&transitidstr=" + TransitionSession.getInstance().getTransitionParam());
					}
				}
			});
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
	public void onDestroyView() {
		super.onDestroyView();
		webView.destroy();
		rootView = null; // the next view is made anew, with a live web view
	}
	private IJSWebTransition jsTransition = new IJSWebTransition() {
		@Override
		@JavascriptInterface
		public void useTheTranstion(String id, String fileName) {
			TransitionInfo trans = TransitionSession.getInstance().findTransition(id);
			if (trans != null) {
				sendCheckBroadcast(trans.getTransitionName());
			}
		}

		@Override
		@JavascriptInterface
		public void DownTranstion(String id, String name, String url,
				String thumbUrl) {
			// The page's id must parse as a long, or NumberFormatException is thrown before any
			// download starts.
			long nId = Long.parseLong(id);
			startDownload(url, nId, name, thumbUrl);
		}

		@Override
		@JavascriptInterface
		public void progress1(String name, String id) {

		}

	};

	private Handler handler;

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. With base /d/trans, the
	 * name "../x" gives /d/x and fails. The separator suffix stops a sibling such as /d/transfoo
	 * from passing the prefix test.
	 */
	private static boolean isInsideDir(String path, String baseDir) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.equals(base) || target.startsWith(base + File.separator);
	}

	private void startDownload(String url, long id, String name,
			String thumbUrl) {
		// Final because the listener below captures it and the completion message carries it to
		// the handler.
		final TransitionInfo trans = new TransitionInfo();
		trans.setThumbUrl(thumbUrl);
		trans.setTransitionName(name);
		trans.setId(id);
		trans.setUrl(url);
		DownLoadUtils downLoadUtils=new DownLoadUtils(trans.getId(), trans.getUrl(), "zip");
		downloads.put(trans.getId(), downLoadUtils);
		downLoadUtils.DownFile(new IDownFileListener() {
			@Override
			public void onProgress(long id, int progress) {
				handler.sendMessage(handler.obtainMessage(2, (int) id, progress));
			}
			@Override
			public void Finished(long id, String rePath) {
				trans.setZipPath(rePath);
				try {
					// Only the zip path is recorded here; unzipping and saving happen when the
					// handler processes message 3. If posting throws, the download is treated as
					// cancelled.
					handler.sendMessage(handler.obtainMessage(3, trans));
				} catch (Exception e) {
					e.printStackTrace();
					Canceled(id);
				}
			}
			@Override
			public void Canceled(long id) {
				if (downloads != null) {
					downloads.remove(id);
				}
				handler.sendMessage(handler.obtainMessage(4, String.valueOf(id)));
			}
		});
	}
	/**
	 * 发送选中转场消息
	 */
	private void sendCheckBroadcast(String Des) {
		Intent intent = new Intent("checkTransEd");// 自定义广播
		intent.putExtra("checkTransDes", Des);
		getActivity().sendBroadcast(intent);
	}
	/**
	 * 发送退出消息
	 */
	private void sendCloseBroadcast(Boolean isQuit) {
		Intent intent = new Intent("关闭返回");// 自定义广播
		intent.putExtra("是否关闭", isQuit);
		getActivity().sendBroadcast(intent);

	}

	/**
	 * 转场下载完成后发送转场信息
	 */
	private void sendInfoBroadcast(String Des) {
		// Sends nothing for a null or empty name.
		if (!TextUtils.isEmpty(Des)) {
			Intent intent = new Intent("webtransitioninfo");// 自定义广播
			intent.putExtra("checkTransDes", Des);
			getActivity().sendBroadcast(intent);
		}
	}
	
	/***
	 * 退出提示，有下载任务时先弹框确认是否取消
	 * 
	 * @return 是否可以直接返回
	 */
	public boolean checkCanLeave(final boolean isQuit) {
		// Returns true only when leaving is allowed right away. While downloads run, a dialog is
		// shown and false is returned; confirming cancels each download and sends the close
		// broadcast with isQuit.
		boolean isBack = false;
		if (webView.getVisibility() == View.VISIBLE) {
			if (downloads.size() > 0) {
				DialogUtils.createConfirmDialog(
						getActivity(), "温馨提示", "正在下载,是否取消", "确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int id) {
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
							public void onClick(DialogInterface dialog,
									int id) {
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
}
