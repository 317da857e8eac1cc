/*
 * Tests part edit as the editor opens it on two videos and a photo. Each clip job is done from
 * part edit's row, and the screens it starts are built from their real Intents and answered as the
 * system would. screen() stores the started request in the static field, and answer() feeds the
 * result back against that request, so each screen() call must come before its answer(). clips()
 * turns the row into text (name, length, selection) that most checks compare against. tap(),
 * drag() and cut() act through views and idle afterwards so that posted work runs.
 */
package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.rd.xpk.editor.EnhancePlaybackView;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpkuisdk.fragment.TransitionFragment;
import com.rd.xpkuisdk.musiclist.EditPreviewAdapter;
import com.rd.xpkuisdk.ui.DraggableAddGridView;
import com.rd.xpkuisdk.ui.ExtListItemView;
import com.rd.xpkuisdk.ui.RdSeekBar;
import com.rd.xpkuisdk.ui.VideoThumbNailView;
import com.rd.xpkuisdk.ui.extrangseekbar.ExtRangeSeekbarPlus;
import com.rd.xpkuisdk.videoeditor.widgets.TimelineHorizontalScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Part edit as the editor opens it on the picker's two videos and photo: each clip job from the screen,
 * the clip screens it starts run for real and their results handed back.
 */
@RunWith(RobolectricTestRunner.class)
public class EditPreviewActivityTest extends EditorPanelTestBase {
    /** The request of the screen opened last, for its answer. */
    private static ShadowActivity.IntentForResult request;
    /**
     * Set by openPartEdit; all three refer to the part edit screen opened last.
     */
    private EditPreviewActivity partEdit;
    private DraggableAddGridView grid;
    private EnhancePlaybackView player;

    /**
     * Every test starts with the editor open and part edit shown on its clips.
     */
    @Before
    public void setUp() throws Exception {
        openEditor();
        openPartEdit();
    }

    /**
     * Also called again after a confirm, to reopen part edit from the editor.
     */
    private void openPartEdit() {
        partEdit = VideoEditActivityTest.openPartEdit(editor);
        grid = (DraggableAddGridView) partEdit.findViewById(R.id.gridVideosDstArray);
        player = (EnhancePlaybackView) partEdit.findViewById(R.id.epvPreview);
    }

    /** The clips of the row: file name and length, the selected one (its remove button shows) in brackets. */
    private String clips() {
        StringBuilder text = new StringBuilder();
        // Clip cells are at even positions, with gap cells between them, so the loop steps by 2;
        // it ends at the first even position whose item is null.
        for (int position = 0; grid.getAdapter().getItem(position) != null; position += 2) {
            ImageObject clip = clip(position / 2);
            // The regex removes any run of underscores and digits that ends in the extension,
            // together with the extension; for example "video_pattern_12.mp4" becomes
            // "video_pattern".
            String name = new File(clip.getDataSource()).getName().replaceAll("[_0-9]*\\..*", "");
            // The selected clip is the one whose remove button is visible.
            boolean selected = grid.getChildAt(position).findViewById(R.id.rlRemove).getVisibility() == View.VISIBLE;
            text.append(selected ? " [" : " ").append(name).append(' ').append(clip.getDuration()).append(selected ? "]" : "");
        }
        return text.toString().trim();
    }

    private ImageObject clip(int index) {
        // Clip i lives at cell 2i; gap cells sit between clips.
        return (ImageObject) grid.getAdapter().getItem(2 * index);
    }

    /** A tap on a cell of part edit's row: clip i is cell 2i, the gap after it 2i + 1, then the add and sort cells. */
    static void tap(EditPreviewActivity partEdit, int cell) {
        // No gap cell follows the last clip, so with n clips the add cell is 2n - 1 and the sort
        // cell 2n; with four clips, sort is cell 8.
        idle(1000); // a tap within a second of the last is dropped
        GridView grid = (GridView) partEdit.findViewById(R.id.gridVideosDstArray);
        // The cell number serves as both position and id.
        grid.performItemClick(grid.getChildAt(cell), cell, cell);
        idle(100);
    }

    private void option(int id) {
        partEdit.findViewById(id).performClick();
        idle(100);
    }

    /**
     * Builds an event at the centre of over, in holder's coordinates: the difference of the two
     * window locations, plus half of over's size.
     */
    private static MotionEvent touch(View holder, int action, View over) {
        int[] at = new int[2];
        over.getLocationInWindow(at);
        int[] origin = new int[2];
        holder.getLocationInWindow(origin);
        long time = SystemClock.uptimeMillis();
        return MotionEvent.obtain(time, time, action, at[0] - origin[0] + over.getWidth() / 2f,
                at[1] - origin[1] + over.getHeight() / 2f, 0);
    }

    /** A long press on from, the finger then moved over to and lifted there; holder, which holds both, gets the touches. */
    private static void drag(View holder, View from, View to) {
        // Holding for 1000 ms before the first move makes this a long press, which starts the
        // drag.
        holder.dispatchTouchEvent(touch(holder, MotionEvent.ACTION_DOWN, from));
        idle(1000);
        holder.dispatchTouchEvent(touch(holder, MotionEvent.ACTION_MOVE, from)); // part edit's root takes the touches over
        holder.dispatchTouchEvent(touch(holder, MotionEvent.ACTION_MOVE, to));
        holder.dispatchTouchEvent(touch(holder, MotionEvent.ACTION_UP, to));
        idle(300);
    }

    /** The clip in cell from dragged over cell to, or (-1) dropped on the trash over the preview. */
    private void drag(int from, int to) {
        // -1 drops the clip on thelinearDraggedLayout, the trash over the preview.
        drag(partEdit.findViewById(R.id.mroot_priview_layout), grid.getChildAt(from),
                to < 0 ? partEdit.findViewById(R.id.thelinearDraggedLayout) : grid.getChildAt(to));
    }

    /** The screen that from (part edit or the editor) started last, opened with its Intent as the system hands it on. */
    static <T extends Activity> T screen(Activity from, Class<T> type) {
        // The request is kept for answer(); the screen is built from a parcelled copy of its
        // Intent and brought up to resumed.
        request = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, VideoEditActivityTest.parcelled(request.intent)).setup().get();
        idle(100);
        return screen;
    }

    static void answer(Activity from, Activity screen, int sure) {
        // sure is a view id on the screen.
        answer(from, screen, screen.findViewById(sure));
    }

    /** The screen's button sure pressed, its result handed back to from. */
    static void answer(Activity from, Activity screen, View sure) {
        // The order matters: click, then the finishing check, then the surface released, the
        // result delivered and the surface restored.
        sure.performClick();
        idle(0); // the music library's choice is a broadcast
        assertTrue(screen.isFinishing());
        EnhancePlaybackView player = (EnhancePlaybackView) from.findViewById(R.id.epvPreview);
        player.surfaceDestroyed(player.getHolder()); // as the screen on top took the preview's surface
        Intent result = shadowOf(screen).getResultIntent();
        shadowOf(from).receiveResult(request.intent, shadowOf(screen).getResultCode(),
                result == null ? null : VideoEditActivityTest.parcelled(result));
        player.surfaceCreated(player.getHolder()); // and from, shown again, has it back
        idle(300);
    }

    /** In the split panel: the strip (100 px a second) scrolled to ms of the clip and cut there. */
    private void cut(int ms) throws Exception {
        // At 100 px a second, 1000 ms is a scroll of 100 px.
        final VideoThumbNailView strip = (VideoThumbNailView) partEdit.findViewById(R.id.split_videoview);
        // The strip must have its segments before scrolling, or the cut position is not read
        // against them.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !strip.getSegments().isEmpty();
            }
        });
        ((TimelineHorizontalScrollView) partEdit.findViewById(R.id.priview_edit_split)).scrollToPosition(ms / 10, false);
        partEdit.findViewById(R.id.prepare_split).performClick();
        idle(100);
    }

    @Test
    public void clipsAreSelectedMovedCopiedAndThrownAwayButNotTheLast() {
        // The first clip is selected when part edit opens.
        assertEquals("[video_pattern 3000] video_bars 5000 photo_pattern 4000", clips());
        tap(partEdit, 2);
        assertEquals("video_pattern 3000 [video_bars 5000] photo_pattern 4000", clips());
        // 3100 is the second clip's start at 3000 ms plus 100.
        assertEquals(3100, player.getCurrentPosition()); // just past the clip's start
        assertFalse(player.isPlaying());

        // video_bars in cell 2 is dropped over photo_pattern in cell 4, and the two swap.
        drag(2, 4);
        assertEquals("video_pattern 3000 photo_pattern 4000 [video_bars 5000]", clips());
        tap(partEdit, 2);
        assertEquals("video_pattern 3000 [photo_pattern 4000] video_bars 5000", clips());

        option(R.id.preview_copy);
        assertEquals("video_pattern 3000 [photo_pattern 4000] photo_pattern 4000 video_bars 5000", clips());
        // 3000 + 4000 + 4000 + 5000 = 16000.
        assertEquals(16000, player.getDuration());

        // The selected copy in cell 2 goes to the trash: 16000 - 4000 = 12000.
        drag(2, -1);
        assertEquals("video_pattern 3000 [photo_pattern 4000] video_bars 5000", clips());
        assertEquals(12000, player.getDuration());
        tap(partEdit, 4);
        assertEquals("video_pattern 3000 photo_pattern 4000 [video_bars 5000]", clips());
        // Each drag removes whichever clip is then in cell 2, leaving only the first.
        drag(2, -1);
        drag(2, -1);
        assertEquals("[video_pattern 3000]", clips());

        // Neither the remove button nor the trash may take away the last clip; the toast is reset
        // between the two checks so that the second toast is seen fresh.
        grid.getChildAt(0).findViewById(R.id.rlRemove).performClick();
        assertEquals(partEdit.getString(R.string.just_only_one_video), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        drag(0, -1);
        assertEquals(partEdit.getString(R.string.just_only_one_video), ShadowToast.getTextOfLatestToast());
        assertEquals("[video_pattern 3000]", clips());
    }

    @Test
    public void aVideoIsSplitTrimmedAndSpedUpAndTheEditorGetsIt() throws Exception {
        option(R.id.preview_spilt);
        // Cutting at 100 ms would leave a piece that is too short, so it is refused.
        cut(100);
        assertEquals(partEdit.getString(R.string.split_duration_too_low), ShadowToast.getTextOfLatestToast());
        // Cutting at 1000 ms splits the 3000 ms clip into 1000 and 2000; the total stays at 12000.
        cut(1000);
        partEdit.findViewById(R.id.public_menu_sure).performClick();
        idle(300);
        assertEquals(View.GONE, partEdit.findViewById(R.id.split_layout).getVisibility());
        assertEquals("[video_pattern 1000] video_pattern 2000 video_bars 5000 photo_pattern 4000", clips());
        assertEquals(12000, player.getDuration());

        // Cell 4 is now video_bars, the third clip after the split.
        tap(partEdit, 4);
        option(R.id.preview_spilt);
        cut(2000);
        // Cancel leaves the clips and the total as they were.
        partEdit.findViewById(R.id.public_menu_cancel).performClick();
        idle(300);
        assertEquals(View.GONE, partEdit.findViewById(R.id.split_layout).getVisibility());
        assertEquals("video_pattern 1000 video_pattern 2000 [video_bars 5000] photo_pattern 4000", clips());
        assertEquals(12000, player.getDuration());

        option(R.id.preview_intercept);
        InterceptMediaActivity trim = screen(partEdit, InterceptMediaActivity.class);
        ExtRangeSeekbarPlus bar = InterceptMediaActivityTest.bar(trim);
        // Moving the start handle a fifth of the way along the 5000 ms clip trims off 1000 ms,
        // leaving 4000; the total falls to 11000.
        InterceptMediaActivityTest.drag(bar, InterceptMediaActivityTest.barX(bar, 5, 0),
                InterceptMediaActivityTest.barX(bar, 5, 1)); // the start handle, moved a fifth on
        answer(partEdit, trim, R.id.ebtnSure);
        assertEquals("video_pattern 1000 video_pattern 2000 [video_bars 4000] photo_pattern 4000", clips());
        assertEquals(11000, player.getDuration());

        option(R.id.preview_speed);
        Activity speed = screen(partEdit, SpeedPreviewActivity.class);
        // Double speed halves the 4000 ms clip to 2000.
        speed.findViewById(R.id.speed_double).performClick();
        answer(partEdit, speed, R.id.ebtnSure);
        assertEquals("video_pattern 1000 video_pattern 2000 [video_bars 2000] photo_pattern 4000", clips());

        VideoEditActivityTest.confirm(editor, partEdit);
        // 1000 + 2000 + 2000 + 4000 = 9000 reaches the editor.
        assertEquals(9000, editor.getDuration());
    }

    @Test
    public void picturesAreAddedTurnedTimedAndWritten() throws Exception {
        // Cell 3 is the gap after the second clip, so new items are inserted there, before
        // photo_pattern.
        tap(partEdit, 3); // the gap before the photo
        assertEquals(View.VISIBLE, partEdit.findViewById(R.id.addmenus).getVisibility());
        option(R.id.preview_addimage);
        SelectMediaActivity picker = screen(partEdit, SelectMediaActivity.class);
        SelectMediaActivityTest.click(SelectMediaActivityTest.grid(picker, "photos", 3), 2);
        answer(partEdit, picker, R.id.select_media_confirm);
        // The picked photo enters at the gap with a length of 4000.
        assertEquals("video_pattern 3000 video_bars 5000 photo_mandelbrot 4000 photo_pattern 4000", clips());

        option(R.id.preview_addtext);
        ExtPhotoActivity text = screen(partEdit, ExtPhotoActivity.class);
        ((EditText) text.findViewById(R.id.etExtText)).setText("Hello");
        answer(partEdit, text, R.id.ext_photo_done);
        // The text clip is also inserted at that gap, ahead of the photo added just before.
        assertEquals("video_pattern 3000 video_bars 5000 text 4000 photo_mandelbrot 4000 photo_pattern 4000", clips());
        String hello = clip(2).getDataSource();

        // Cell 4 is the text clip; it offers a text button but no edit button.
        tap(partEdit, 4);
        assertEquals(View.GONE, partEdit.findViewById(R.id.preview_edit).getVisibility());
        option(R.id.preview_text);
        text = screen(partEdit, ExtPhotoActivity.class);
        assertEquals("Hello", ((EditText) text.findViewById(R.id.etExtText)).getText().toString());
        ((EditText) text.findViewById(R.id.etExtText)).setText("Hi");
        answer(partEdit, text, R.id.ext_photo_done);
        assertEquals("video_pattern 3000 video_bars 5000 [text 4000] photo_mandelbrot 4000 photo_pattern 4000", clips());
        // Editing the text writes the clip to a different file.
        assertFalse(hello.equals(clip(2).getDataSource()));

        // Cell 6 is photo_mandelbrot; one rotation and one mirror give a rotation of 90 and mirror
        // on.
        tap(partEdit, 6);
        option(R.id.preview_edit);
        Activity turn = screen(partEdit, CropRotateMirrorActivity.class);
        turn.findViewById(R.id.btnRotate).performClick();
        turn.findViewById(R.id.btnMirror).performClick();
        answer(partEdit, turn, R.id.ebtnSure);
        assertEquals(90, clip(3).getRotation());
        assertTrue(clip(3).isMirror());

        option(R.id.preview_duration);
        Activity duration = screen(partEdit, ImageDurationActivity.class);
        ((RdSeekBar) duration.findViewById(R.id.sbDuration)).setProgress(25);
        answer(partEdit, duration, R.id.ebtnSure);
        // With the bar at 25 the photo lasts 3000 ms.
        assertEquals("video_pattern 3000 video_bars 5000 text 4000 [photo_mandelbrot 3000] photo_pattern 4000", clips());

        option(R.id.preview_duration);
        duration = screen(partEdit, ImageDurationActivity.class);
        ((RdSeekBar) duration.findViewById(R.id.sbDuration)).setProgress(5);
        duration.findViewById(R.id.sbApplyToAll).performClick();
        answer(partEdit, duration, R.id.ebtnSure);
        // With the bar at 5 and apply-to-all, both photos last 1000 ms while the text clip keeps
        // 4000; 3000 + 5000 + 4000 + 1000 + 1000 = 14000.
        assertEquals("video_pattern 3000 video_bars 5000 text 4000 [photo_mandelbrot 1000] photo_pattern 1000", clips());
        assertEquals(14000, player.getDuration());
    }

    @Test
    public void videosAreAddedTheClipsSortedAndJoinedTheShapeChosenAndACancelAsked() throws Exception {
        // With three clips, cell 5 (2n - 1) is the add cell.
        tap(partEdit, 5); // the row's add cell
        SelectMediaActivity picker = screen(partEdit, SelectMediaActivity.class);
        SelectMediaActivityTest.click(SelectMediaActivityTest.grid(picker, "videos", 3), 2);
        answer(partEdit, picker, R.id.select_media_confirm);
        // The added video is appended at the end, and the selection stays on the first clip.
        assertEquals("[video_pattern 3000] video_bars 5000 photo_pattern 4000 video_bars 5000", clips());

        tap(partEdit, 8); // sort: the first clip dragged over the third
        Activity sort = screen(partEdit, SortMediaActivity.class);
        GridView sorted = (GridView) sort.findViewById(R.id.gridSort);
        // The first clip dropped over the third moves to third place, and the others shift up.
        drag(sorted, sorted.getChildAt(0), sorted.getChildAt(2));
        answer(partEdit, sort, R.id.ebtnSure);
        String order = "[video_bars 5000] photo_pattern 4000 video_pattern 3000 video_bars 5000";
        assertEquals(order, clips());

        tap(partEdit, 1);
        option(R.id.preview_transition);
        Activity transition = screen(partEdit, TransitionActivity.class);
        ((LinearLayout) transition.findViewById(R.id.ll_transition_styles)).getChildAt(2).performClick(); // overlap
        ((SeekBar) transition.findViewById(R.id.sbTransitionTime)).setProgress(12); // 1.5 s
        answer(partEdit, transition, R.id.ebtnSure);
        // 5000 - 1500 - 100 = 3400: the player stops 100 ms before the 1.5 s overlap that ends the
        // first clip.
        assertEquals(5000 - 1500 - 100, player.getCurrentPosition()); // before the end of the first clip, less the overlap
        tap(partEdit, 3);
        option(R.id.preview_transition);
        answer(partEdit, screen(partEdit, TransitionActivity.class), R.id.ebtnSure); // "none", checked as it opens
        // Answering with none leaves gap cell 3 with the add icon, so no transition is set there.
        assertEquals(R.drawable.edit_item_add, shadowOf(((ImageView) grid.getChildAt(3)).getDrawable()).getCreatedFromResId());

        partEdit.findViewById(R.id.ivProportion).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.proportion_landscape).performClick();
        idle(300);
        assertEquals(16 / 9f, EditPreviewActivity.previewRatio, 0.01);
        partEdit.findViewById(R.id.ivProportion).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.proportion_portrait).performClick();
        idle(300);
        assertEquals("有横屏视频,竖屏画面效果不佳,系统将选择最佳画面.", ShadowToast.getTextOfLatestToast());
        // Portrait with landscape clips present gives a toast and falls back to the first clip's
        // own 240 by 320 shape.
        assertEquals(240 / 320f, EditPreviewActivity.previewRatio, 0.01); // the first clip's own shape

        VideoEditActivityTest.confirm(editor, partEdit);
        // 5000 + 4000 + 3000 + 5000 = 17000; the editor's length is the plain sum of the clips.
        assertEquals(17000, editor.getDuration());
        editor.findViewById(R.id.rb_transition).performClick(); // its panel lists the clips, without the transitions
        idle(800);
        assertTrue(editor.getFragmentManager().findFragmentById(R.id.fl_fragment_container) instanceof TransitionFragment);
        openPartEdit();
        // Reopened, part edit shows the same order, and the transition still places the player as
        // before.
        assertEquals(order, clips());
        tap(partEdit, 1);
        assertEquals(5000 - 1500 - 100, player.getCurrentPosition());

        option(R.id.preview_copy);
        // The copy made here is pending when leaving is asked; the negative button keeps part edit
        // open.
        partEdit.findViewById(R.id.left).performClick();
        VideoEditActivityTest.clickButton(DialogInterface.BUTTON_NEGATIVE); // "取消"
        assertFalse(partEdit.isFinishing());
        partEdit.onBackPressed();
        VideoEditActivityTest.clickButton(DialogInterface.BUTTON_POSITIVE); // "确定"
        assertTrue(partEdit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(partEdit).getResultCode());
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle(300);
        // The cancel reaches the editor, and its 17000 ms shows that the copy was dropped.
        assertEquals(17000, editor.getDuration());
    }

    @Test
    public void aRecycledCellKeepsTheThumbnailOfTheClipItShowsNow() throws Exception {
        // Builds a separate adapter on the first two clips and waits for the second clip's
        // thumbnail.
        EditPreviewAdapter adapter = new EditPreviewAdapter(partEdit, partEdit.getLayoutInflater());
        adapter.addItem(clip(0));
        adapter.addItem(clip(1));
        final View second = adapter.getView(1, null, grid);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return thumbnail(second) != null;
            }
        });
        View cell = adapter.getView(0, null, grid); // its thumbnail is being made
        // The cell made for clip 0 is reused for clip 1 before clip 0's thumbnail can land in it.
        adapter.getView(1, cell, grid); // scrolled: the cell shows the second clip, whose thumbnail is made
        // Gives the late thumbnail for clip 0 time to arrive; the cell must still hold clip 1's
        // bitmap.
        Thread.sleep(500);
        idle(100);
        assertSame(thumbnail(second), thumbnail(cell));
    }

    private static Bitmap thumbnail(View cell) {
        ImageView view = (ImageView) ((ExtListItemView) cell.findViewById(R.id.ivItemExt)).getContentView();
        // null while no drawable is set, which is what waitUntil polls for.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void landscapeWithNoWideClipKeepsTheClipsShapeAndARecreatedScreenLetsGoOfItsPlayer() {
        // Removing cell 0 and then the photo, now in cell 2, leaves only video_bars.
        drag(0, -1);
        drag(2, -1);
        assertEquals("[video_bars 5000]", clips());
        partEdit.findViewById(R.id.ivProportion).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.proportion_square).performClick();
        idle(300);
        partEdit.findViewById(R.id.ivProportion).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.proportion_landscape).performClick();
        idle(300);
        VideoEditActivityTest.confirm(editor, partEdit);
        // With no wide clip, landscape keeps the single clip's 240 by 320 shape.
        assertEquals(240 / 320.0, EditorSession.aspectRatio, 0.01); // the clip's own

        // Builds a fresh part edit from the same Intent, so that recreating it can be tested in
        // isolation.
        ActivityController<EditPreviewActivity> turned = Robolectric.buildActivity(EditPreviewActivity.class,
                VideoEditActivityTest.parcelled(partEdit.getIntent())).setup();
        idle(300);
        EnhancePlaybackView first = (EnhancePlaybackView) turned.get().findViewById(R.id.epvPreview);
        assertNotNull(ReflectionHelpers.getField(first, "renderer"));
        turned.recreate();
        idle(300);
        // After recreate, the first screen's player has let go of its renderer, and the new one
        // loads the 5000 ms clip.
        assertNull(ReflectionHelpers.getField(first, "renderer")); // released
        assertEquals(5000, ((EnhancePlaybackView) turned.get().findViewById(R.id.epvPreview)).getDuration());
    }
}
