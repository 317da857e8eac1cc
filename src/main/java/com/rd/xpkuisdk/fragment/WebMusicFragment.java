/*
 * Shows two web pages, a singer list and a per-singer music page, and lets the page's JavaScript
 * pick songs and start song downloads. Picking or finishing a song, hiding controls, the
 * finish-button text and the page title all reach the host as broadcasts sent through this
 * fragment's activity. The downloads map holds one DownLoadUtils for each running download id, and
 * its size decides whether the finish button says downloading or done and whether the music page
 * is enabled. Download callbacks post numbered messages to the main-thread handler, which calls
 * back into the page through javascript: URLs.
 */
package com.rd.xpkuisdk.fragment;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;

import com.rd.downfile.utils.DownLoadUtils;
import com.rd.downfile.utils.IDownFileListener;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.manager.MusicManager;
import com.rd.xpkuisdk.model.AudioMusicInfo;
import com.rd.xpkuisdk.model.DownloadMusicInfo;
import com.rd.xpkuisdk.ui.RdWebView;
import com.rd.xpkuisdk.web.IJSSinger;
import com.rd.xpkuisdk.web.IJSWebMusic;
import com.rd.xpkuisdk.web.WebUtils;

import java.util.HashMap;

/**
 * 描述:网络音乐列表界面
 *
 */
public class WebMusicFragment extends BaseV4Fragment {
    /**
     * Last title reported by the singer-list page.
     */
    private String title = "音乐人";//默认名称
    private View rootView;
    // 自定义的WebView控件
    private RdWebView webMusicView;
    private RdWebView musicWebView;
    /**
     * Running downloads keyed by download id; an entry is removed when its download finishes or is
     * cancelled.
     */
    private HashMap<Long, DownLoadUtils> downloads;
    private String currentUrl;



    private Handler handler;

    // 给WebView注册Java对象
    private IJSWebMusic webMusicCallback = new IJSWebMusic() {

        @Override
        @JavascriptInterface
        public void PersonalMusic(final String url) {
            // JavaScript bridge methods run off the UI thread, so switching pages is posted to the
            // UI thread.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    loadUrl(url);
                }
            });
        }
    };

    /**
     * 点击歌手界面被调用
     */
    private IJSSinger singerCallback = new IJSSinger() {

        //选择左侧边栏当中的音乐列表
        @Override
        @JavascriptInterface
        public void SelectedMusic(String url, String tag) {
            // Looks up the song by URL and passes it on; a null result sends nothing, because
            // sendMusicInfo skips null.
            DownloadMusicInfo info = MusicManager.getInstance().getMusicInfo(url);
            sendMusicInfo(info);//发送广播给底部控件

            //更新完成按钮
            updateFinishButton();
        }

        @Override
        @JavascriptInterface
        public void DowningMusic(String musicId, String musicName,
                                 long downloadId, String downloadUrl, String tag) {
            startDownload(musicId, musicName, downloadId, downloadUrl, tag);
            //更新完成按钮
            updateFinishButton();
        }

        @Override
        @JavascriptInterface
        public void FansListJump(String arg0) {

        }

        @Override
        @JavascriptInterface
        public void DetailsInfo(String arg0) {

        }
    };

    //创建webview的并网络请求
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        downloads = new HashMap<Long, DownLoadUtils>();
        // Recreated each time the view is created. Codes: 2 is progress (arg1 the download id,
        // arg2 the percent), 3 is finished with the DownloadMusicInfo in obj, 4 is failed with the
        // id as text, and 6 is all downloads done.
        handler = new Handler(getActivity().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case 2://进度加载
                        musicWebView.loadUrl("javascript:progress('" + String.valueOf(msg.arg1) + "'," + msg.arg2 + " )"); //更新下载进度
                        break;
                    case 3://下载完成
                        DownloadMusicInfo downloadMusicInfo = (DownloadMusicInfo) msg.obj;
                        musicWebView.loadUrl("javascript:downend('" + String.valueOf(downloadMusicInfo.getId()) + "' )"); //更新下载进度为完成
                        // The song is saved before the activity check, so a finished download is
                        // still recorded after the page is left.
                        MusicManager.getInstance().saveMusic(downloadMusicInfo.getId(), downloadMusicInfo.getUrl(), downloadMusicInfo.getPath(), downloadMusicInfo.getMusicId(), downloadMusicInfo.getName(), downloadMusicInfo.getDuration());
                        if (getActivity() == null) {
                            break; // the page was left: the song is kept, there is no screen to tell
                        }
                        getActivity().sendBroadcast(new Intent("下载音乐完成通知ui"));//发送Ui更新广播
                        // The id is removed before updateFinishButton, so the button switches to
                        // done when this was the last download.
                        downloads.remove(downloadMusicInfo.getId());//删除当前下载列表
                        updateFinishButton();
                        sendMusicInfo(downloadMusicInfo);//发送广播给底部控件
                        break;
                    case 4://下载失败
                        musicWebView.loadUrl("javascript:downfailed('" + msg.obj.toString() + "' )"); //更新下载列表
                        break;

                    case 6://全部下载结束
                        musicWebView.loadUrl("javascript:recover()"); //恢复页面状态
                        break;
                }
            }
        };

        // The inflated view and both WebViews are kept across view recreation; they are built, and
        // the singer bridge registered, only while rootView is still null.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.xpk_webmusic_layout, container, false);
            //加载左侧布局的音乐列表
            webMusicView = (RdWebView) rootView.findViewById(R.id.mwebmusic_view);
            webMusicView.setTitleListener(new RdWebView.TitleListener() {

                @Override
                public void onTitleChanged(String title) {
                    WebMusicFragment.this.title = title;
                    sendTitle(title);
                }
            });
            //加载新的页面
            musicWebView = (RdWebView) rootView.findViewById(R.id.mwebview_singer);
            musicWebView.setTitleListener(new RdWebView.TitleListener() {

                @Override
                public void onTitleChanged(String title) {
                    sendTitle(title);
                }
            });
            musicWebView.addJsInterface(singerCallback);
        }
        return rootView;
    }

    //绑定javascripe的监听
    @Override
    public void onStart() {
        super.onStart();
        // The list bridge is registered and the singer list reloaded on every start, so coming
        // back to the fragment resets the list page.
        webMusicView.addJsInterface(webMusicCallback);
        String url = WebUtils.singerlist();
        webMusicView.loadUrl(url);
    }

    @Override
    public void onResume() {
        musicWebView.resume();
        webMusicView.resume();
        super.onResume();
    }

    @Override
    public void onPause() {

        if (musicWebView != null)
            musicWebView.pause();
        if (webMusicView != null)
            webMusicView.pause();
        // Leaving the screen also asks a visible music page to run its closemusic() script.
        closeMusicPage();
        super.onPause();
    }

    /**
     * 可见时调用网页的closemusic()
     */
    public void closeMusicPage() {
        if (musicWebView != null && musicWebView.getVisibility() == View.VISIBLE) {
            musicWebView.loadUrl("javascript:closemusic()");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    //加载url
    private void loadUrl(String url) {
        // Hides the list, slides the music page in and tells the host to hide its music controls.
        // The mid string is appended with &, so url must already carry a query string.
        currentUrl = url;
        webMusicView.setVisibility(View.GONE);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.push_bottom_in);
        musicWebView.startAnimation(animation);
        musicWebView.setVisibility(View.VISIBLE);
        setControlsVisible(false);//通知底部toolbar隐藏音乐控件

        musicWebView.loadUrl((currentUrl + "&midstr=" + MusicManager.getInstance().getMidStr()));
        musicWebView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads the page only while the downloads map is empty.
                if (downloads.size() <= 0)
                    musicWebView.loadUrl((currentUrl + "&midstr=" + MusicManager.getInstance().getMidStr()));
            }
        });
    }

    private void startDownload(String musicId, String musicName, long downloadId,
                               String downloadUrl, String tag) {
        final DownloadMusicInfo info = new DownloadMusicInfo();
        info.setTag(tag);
        info.setUrl(downloadUrl);
        info.setId(downloadId);
        info.setMusicId(musicId);
        info.setName(musicName);
        // The download is put in the map before it starts, so updateFinishButton counts it
        // straight away.
        DownLoadUtils conn = new DownLoadUtils(info.getId(), info.getUrl(), "mp3");
        downloads.put(info.getId(), conn);
        conn.DownFile(new IDownFileListener() {
            @Override
            public void onProgress(long downloadId, int percentage) {
                // The long id is narrowed to int for arg1 and then turned back into text in the
                // progress script.
                handler.sendMessage(handler.obtainMessage(2, (int) downloadId, percentage));
            }

            @Override
            public void Canceled(long downloadId) {
                if (downloads != null)
                    downloads.remove(downloadId);
                handler.sendMessage(handler.obtainMessage(4, String.valueOf(downloadId)));
                updateFinishButton();
            }

            @Override
            public void Finished(long downloadId, String fileName) {
                info.setPath(fileName);
                try {
                    // The duration is read from the saved file; a missing or unparsable duration
                    // throws, and the download is then reported as cancelled instead of finished.
                    MediaMetadataRetriever retr = new MediaMetadataRetriever();
                    retr.setDataSource(info.getPath());
                    info.setDuration(Long.parseLong(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                    handler.sendMessage(handler.obtainMessage(3, info));
                } catch (Exception e) {
                    e.printStackTrace();
                    Canceled(downloadId);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        webMusicView.destroy();
        musicWebView.destroy();
        super.onDestroy();
    }

    private void sendMusicInfo(DownloadMusicInfo downloadMusicInfo) {
        if (downloadMusicInfo != null) {
            Intent intent = new Intent("webmusicinfo");
            // The duration is narrowed to int and passed for both of the last two arguments, with
            // 0 before them.
            AudioMusicInfo musicInfo = new AudioMusicInfo(downloadMusicInfo.getPath(), downloadMusicInfo.getName(), 0, (int) downloadMusicInfo.getDuration(), (int) downloadMusicInfo.getDuration());
            intent.putExtra("内容", musicInfo);
            getActivity().sendBroadcast(intent);
        }
    }

    /**
     * 设置其他控件可见
     */
    private void setControlsVisible(Boolean isShow) {
        Intent intent = new Intent("隐藏控制按钮");
        intent.putExtra("是否显示", isShow);
        getActivity().sendBroadcast(intent);
    }

    /**
     * 更新完成按钮 发送广播到接收者
     */
    private void updateFinishButton() {
        Intent updateUi = new Intent("完成按钮");
        // While any download is running, the music page is disabled and the button says
        // downloading; when none is left, code 6 is posted so the page recovers, and the page is
        // enabled again.
        if (downloads.size() > 0) {
            updateUi.putExtra("内容", "下载中");
            musicWebView.setEnabled(false);
        } else {
            handler.sendEmptyMessage(6);
            updateUi.putExtra("内容", "完成");
            musicWebView.setEnabled(true);
        }
        // The broadcast is skipped when the fragment has no activity, such as a cancel that
        // arrives after the page was left.
        if ((getActivity() != null)) {
            getActivity().sendBroadcast(updateUi);
        }
    }

    /**
     * 发送标题到主activity
     */
    private void sendTitle(String title) {
        Intent updateUi = new Intent("标题栏");
        updateUi.putExtra("内容", title);
        getActivity().sendBroadcast(updateUi);
    }
}
