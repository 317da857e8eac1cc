/*
 * Stand-in for the video engine (the maker's native editor library, not part of this project).
 * It keeps what it is given, reads each file's real duration and size (MP4 headers with isoparser,
 * MP3 with mp3agic, WAV and image headers), plays a timeline clock on the main thread with its
 * listeners and events, grabs plain frames (a photo's own picture, a grey frame for a video), and
 * "exports" by writing at the output path a plain-text list of what it was asked to render (a
 * muted video's line ends in ",muted").
 */
package com.rd.xpk.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.mpatric.mp3agic.Mp3File;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.BlendVideoObject;
import com.rd.xpk.editor.modal.ExportParams;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpk.editor.modal.Transition;
import com.rd.xpk.editor.modal.VideoObject;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the added media and audio in two lists and derives everything from the clips among the
 * media, which are image or video objects other than transitions, overlays and subtitle effects;
 * the timeline length is the sum of their durations. Either prepare() lays the media out in a
 * 640-pixel frame from measure() and reports size, clip start times and readiness; start() does
 * nothing until one of them has found media. The play clock is the stored position plus the uptime
 * elapsed since start, and one main-thread task fires at the remaining duration to complete or,
 * when looping, to restart. export() runs its start call and then ten progress calls on the main
 * thread, 40 ms apart, before writing the list; a cancel is only seen at the next step.
 */
public class EnhanceVideoEditor {

    public interface OnPreparedListener {
        void onPrepared(EnhanceVideoEditor editor);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(EnhanceVideoEditor editor, int width, int height);
    }

    public interface OnCompletionListener {
        void onCompletion(EnhanceVideoEditor editor);
    }

    public interface OnErrorListener {
        boolean onError(EnhanceVideoEditor editor, int what, int extra);
    }

    /** Events: 2 = loading started; 201 = obj is the int[] of the clips' start times. */
    public interface EditorListener {
        boolean onEditorEvent(EnhanceVideoEditor editor, int what, int extra, Object obj);
    }

    /** result: >= 0 done, -8 cancelled, other negative values failed. */
    public interface ExportListener {
        void onExportStart(EnhanceVideoEditor editor);

        void onExportProgress(EnhanceVideoEditor editor, int progress, int max);

        void onExportEnd(EnhanceVideoEditor editor, int result);
    }

    public static class MediaObjectList extends ArrayList<MediaObject> {
        public boolean addMediaObject(MediaObject media) {
            return add(media);
        }

        public void recycle() {
            for (MediaObject media : this) {
                media.recycle();
            }
        }
    }

    public static class EditorParams {
        public int width;
        public int height;

        public EditorParams(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private static final int EXPORT_STEPS = 10;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<MediaObject> media = new ArrayList<MediaObject>();
    private final ArrayList<AudioObject> audios = new ArrayList<AudioObject>();
    private OnPreparedListener preparedListener;
    private OnVideoSizeChangedListener sizeListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private EditorListener editorListener;
    private SurfaceRenderer renderer;
    private boolean prepared;
    private boolean playing;
    private boolean looping;
    private float volume;
    private int effect;
    private int position;
    private long playStartedAt;
    private Runnable exportTask;
    private boolean exportCancelled;

    private final Runnable completionTask = new Runnable() {
        @Override
        public void run() {
            if (looping) {
                position = 0;
                playStartedAt = SystemClock.uptimeMillis();
                handler.postDelayed(this, getDuration());
                return;
            }
            playing = false;
            position = getDuration();
            if (completionListener != null) {
                completionListener.onCompletion(EnhanceVideoEditor.this);
            }
        }
    };

    public EnhanceVideoEditor(Context context) {
    }

    /** A media object for the file, with its real duration and size; null when it is unreadable. */
    public static MediaObject createMediaObject(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        byte[] head = new byte[12];
        try (FileInputStream in = new FileInputStream(path)) {
            if (in.read(head) < head.length) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        try {
            if (head[4] == 'f' && head[5] == 't' && head[6] == 'y' && head[7] == 'p') {
                return createMp4Object(path);
            }
            if (head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F'
                    && head[8] == 'W' && head[9] == 'A' && head[10] == 'V' && head[11] == 'E') {
                return new AudioObject(path, wavDuration(path));
            }
            if ((head[0] == 'I' && head[1] == 'D' && head[2] == '3')
                    || ((head[0] & 0xff) == 0xff && (head[1] & 0xe0) == 0xe0 && path.toLowerCase().endsWith(".mp3"))) {
                return new AudioObject(path, (int) new Mp3File(path).getLengthInMilliseconds());
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth > 0 && options.outHeight > 0) {
                return new ImageObject(path, 0, options.outWidth, options.outHeight);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    private static MediaObject createMp4Object(String path) throws IOException {
        try (IsoFile iso = new IsoFile(path)) {
            MovieHeaderBox header = iso.getMovieBox().getMovieHeaderBox();
            int duration = (int) (header.getDuration() * 1000 / header.getTimescale());
            for (TrackBox track : iso.getMovieBox().getBoxes(TrackBox.class)) {
                TrackHeaderBox trackHeader = track.getTrackHeaderBox();
                if (trackHeader.getWidth() > 0 && trackHeader.getHeight() > 0) {
                    return new VideoObject(path, duration, (int) trackHeader.getWidth(), (int) trackHeader.getHeight());
                }
            }
            return new AudioObject(path, duration);
        }
    }

    private static int wavDuration(String path) throws IOException {
        byte[] header = new byte[44];
        try (FileInputStream in = new FileInputStream(path)) {
            if (in.read(header) < header.length) {
                return 0;
            }
        }
        ByteBuffer bb = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int byteRate = bb.getInt(28);
        return byteRate > 0 ? (int) ((new File(path).length() - 44) * 1000 / byteRate) : 0;
    }

    public static List<MediaObject> newMediaList() {
        return new ArrayList<MediaObject>();
    }

    private static boolean isClip(MediaObject object) {
        return object instanceof ImageObject && !(object instanceof Transition)
                && !(object instanceof BlendVideoObject) && !(object instanceof SubtitleEffectsObject);
    }

    /** Clips first, in their order, then transitions, overlays and audio. */
    public static void sortMedia(List<MediaObject> list) {
        Collections.sort(list, new Comparator<MediaObject>() {
            @Override
            public int compare(MediaObject a, MediaObject b) {
                return rank(a) - rank(b);
            }
        });
    }

    private static int rank(MediaObject object) {
        if (isClip(object)) {
            return 0;
        }
        if (object instanceof Transition) {
            return 1;
        }
        return object instanceof AudioObject ? 3 : 2;
    }

    /** The output size for the clips: 640 on the long side, at the proportion, or (0) the first clip's. */
    public static void measure(List<MediaObject> list, float proportion, EditorParams params) {
        float ratio = proportion;
        if (!(ratio > 0)) {
            ratio = 16 / 9f;
            for (MediaObject object : list) {
                if (isClip(object) && object.getWidth() > 0 && object.getHeight() > 0) {
                    ratio = (float) object.getWidth() / object.getHeight();
                    break;
                }
            }
        }
        params.width = ratio >= 1 ? 640 : Math.round(640 * ratio);
        params.height = ratio >= 1 ? Math.round(640 / ratio) : 640;
    }

    public static void prepareMediaList(MediaObjectList list) {
        for (MediaObject object : list) {
            object.resetState();
        }
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        sizeListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setEditorListener(EditorListener listener) {
        editorListener = listener;
    }

    public void addMedia(MediaObject object) {
        if (object != null) {
            media.add(object);
        }
    }

    public boolean addAudio(AudioObject audio, boolean clearExisting) {
        if (clearExisting) {
            audios.clear();
        }
        if (audio != null) {
            audios.add(audio);
        }
        return true;
    }

    public void setRenderer(SurfaceRenderer renderer) {
        this.renderer = renderer;
    }

    public void setAudioSessionId(int audioSessionId) {
    }

    /** Tells the editor listener the clips' start times (event 201). */
    private void reportClipStarts() {
        if (editorListener == null) {
            return;
        }
        ArrayList<Integer> starts = new ArrayList<Integer>();
        int time = 0;
        for (MediaObject object : media) {
            if (isClip(object)) {
                starts.add(time);
                time += object.getDuration();
            }
        }
        int[] result = new int[starts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = starts.get(i);
        }
        editorListener.onEditorEvent(this, 201, 0, result);
    }

    /** Lays the media out in the frame they measure to, which is returned. */
    private EditorParams layOut() {
        EditorParams size = new EditorParams(0, 0);
        measure(media, 0, size);
        for (MediaObject object : media) {
            object.applyLayout(size.width, size.height, this);
        }
        return size;
    }

    /** Lays the media out and, on the main thread, reports the size, the clips and readiness. */
    public void prepare(boolean looping, float volume, int frameRate) {
        this.looping = looping;
        this.volume = volume;
        final EditorParams size = layOut();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (media.isEmpty()) {
                    if (errorListener != null) {
                        errorListener.onError(EnhanceVideoEditor.this, -1, 0);
                    }
                    return;
                }
                prepared = true;
                if (sizeListener != null) {
                    sizeListener.onVideoSizeChanged(EnhanceVideoEditor.this, size.width, size.height);
                }
                reportClipStarts();
                if (preparedListener != null) {
                    preparedListener.onPrepared(EnhanceVideoEditor.this);
                }
            }
        });
    }

    /**
     * Lays the media out now, on the calling thread, so that grabFrame draws from it at once (the
     * thumbnail strips use it on their worker threads); the editor listener hears event 201 with
     * the clips' start times. False when the editor holds no media.
     */
    public boolean prepare(boolean looping) {
        this.looping = looping;
        layOut();
        prepared = !media.isEmpty();
        if (prepared) {
            reportClipStarts();
        }
        return prepared;
    }

    public void start() {
        if (!prepared || playing) {
            return;
        }
        if (position >= getDuration()) {
            position = 0;
        }
        playing = true;
        playStartedAt = SystemClock.uptimeMillis();
        handler.postDelayed(completionTask, getDuration() - position);
    }

    public void pause() {
        if (playing) {
            position = getCurrentPosition();
            playing = false;
            handler.removeCallbacks(completionTask);
        }
    }

    public void suspend() {
        pause();
    }

    public void stop() {
        pause();
        position = 0;
    }

    public void release() {
        stop();
        prepared = false;
        media.clear();
        audios.clear();
        handler.removeCallbacksAndMessages(null);
    }

    public void seekTo(int msec) {
        boolean wasPlaying = playing;
        pause();
        position = Math.max(0, Math.min(msec, getDuration()));
        if (wasPlaying) {
            start();
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getCurrentPosition() {
        if (!playing) {
            return position;
        }
        return (int) Math.min(getDuration(), position + SystemClock.uptimeMillis() - playStartedAt);
    }

    /** The clips' durations summed. */
    public int getDuration() {
        int duration = 0;
        for (MediaObject object : media) {
            if (isClip(object)) {
                duration += object.getDuration();
            }
        }
        return duration;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public boolean setEffect(int effect) {
        this.effect = effect;
        return true;
    }

    /** Draws the frame at time ms into the bitmap: the photo showing then, or grey for a video. */
    public boolean grabFrame(int time, Bitmap bitmap) {
        int start = 0;
        for (MediaObject object : media) {
            if (!isClip(object)) {
                continue;
            }
            if (time < start + object.getDuration() || object == media.get(media.size() - 1)) {
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.GRAY);
                if (!(object instanceof VideoObject) && object.getDataSource() != null) {
                    Bitmap picture = BitmapFactory.decodeFile(object.getDataSource());
                    if (picture != null) {
                        canvas.drawBitmap(picture, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
                        picture.recycle();
                    }
                }
                return true;
            }
            start += object.getDuration();
        }
        return false;
    }

    /**
     * Writes at outPath the list of what it was asked to render, with progress on the main thread;
     * ends with 0, or -1 when the file cannot be written.
     */
    public void export(final String outPath, final ExportParams params, final Object extra,
                       final ExportListener listener, final float proportion) {
        exportCancelled = false;
        exportTask = new Runnable() {
            int step = -1;

            @Override
            public void run() {
                if (exportCancelled) {
                    exportCancelled = false;
                    exportTask = null;
                    new File(outPath).delete();
                    listener.onExportEnd(EnhanceVideoEditor.this, -8);
                    return;
                }
                if (step < 0) {
                    listener.onExportStart(EnhanceVideoEditor.this);
                } else if (step < EXPORT_STEPS) {
                    listener.onExportProgress(EnhanceVideoEditor.this, step * getDuration() / EXPORT_STEPS, getDuration());
                } else {
                    exportTask = null;
                    listener.onExportEnd(EnhanceVideoEditor.this, writeRenderList(outPath, params, extra, proportion) ? 0 : -1);
                    return;
                }
                step++;
                handler.postDelayed(this, 40);
            }
        };
        handler.post(exportTask);
    }

    private boolean writeRenderList(String outPath, ExportParams params, Object extra, float proportion) {
        EditorParams size = new EditorParams(0, 0);
        measure(media, proportion, size);
        try (PrintWriter out = new PrintWriter(outPath, "UTF-8")) {
            out.println("export " + size.width + "x" + size.height + ",proportion(" + proportion + "),duration("
                    + getDuration() + "),effect(" + effect + ")," + params);
            if (extra != null) {
                out.println("extra " + extra);
            }
            for (MediaObject object : media) {
                object.applyLayout(size.width, size.height, this);
                out.println(object instanceof VideoObject && object.getLongValue(1) == 1 ? object + ",muted" : object);
            }
            for (AudioObject audio : audios) {
                out.println(audio);
            }
            return !out.checkError();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Stops a running export at its next step, as an engine finishes the frame it is encoding:
     * then the output is deleted and the listener ends with -8.
     */
    public void cancelExport() {
        if (exportTask != null) {
            exportCancelled = true;
        }
    }
}
