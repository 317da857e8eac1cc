/*
 * Tests the media picker activity under Robolectric. Samples go into a fake media store set up by
 * TestMedia, or by HeldMedia, which can block chosen worker-thread queries. Static helpers poll
 * the main looper until a tab's grid shows a given number of cells, read item paths and selection
 * badges, click cells, and open the folder popup to pick a bucket. The tests check listing,
 * folders, numbering across tabs, the text board, the media objects append mode returns, and the
 * empty view. Further tests check the picker when the activity pauses, is left, or is tapped while
 * loads are held.
 */
package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.model.ExtPicInfo;
import com.rd.xpkuisdk.model.MediaItem;
import com.rd.xpkuisdk.ui.NumItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SelectMediaActivityTest {
    private Application app;

    @Before
    public void setUp() {
        // Read permissions for images and video are granted before any activity is built, so the
        // picker can query the store.
        app = RuntimeEnvironment.getApplication();
        XpkSdk.init(app);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VIDEO);
    }

    /** Runs the main looper until the grid of the tab holds count cells (the loads run on other threads). */
    static GridView grid(SelectMediaActivity activity, String tab, int count) throws InterruptedException {
        GridView grid = null;
        // Each round idles the main looper to run posted results, then requires both the adapter
        // count and the laid-out child count to match, so a grid that has data but no views yet
        // does not pass. 250 rounds with 20 ms sleeps allow about 5 s before failing.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tab);
            grid = (GridView) fragment.getView().findViewById(R.id.gridVideosSelector);
            if (grid.getCount() == count && grid.getChildCount() == count) {
                return grid;
            }
            Thread.sleep(20);
        }
        throw new AssertionError(tab + ": " + grid.getCount() + " cells, not " + count);
    }

    static String path(GridView grid, int position) {
        return ((MediaItem) grid.getItemAtPosition(position)).media.getDataPath();
    }

    static void click(GridView grid, int position) {
        // getChildAt takes an index among the visible views, so the first visible position is
        // subtracted. When position 5 is the first visible cell, position 7 is child 2.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String number(GridView grid, int position) {
        // The cell's view is taken at position without any offset, so this helper assumes the grid
        // is not scrolled.
        NumItemView badge = (NumItemView) grid.getChildAt(position).findViewById(R.id.ivPhotoListSelected);
        // A hidden badge means the item is not chosen and gives -. Otherwise the item's number in
        // the order of choice is returned.
        if (badge.getVisibility() != View.VISIBLE) {
            return "-";
        }
        return String.valueOf(((MediaItem) grid.getItemAtPosition(position)).number);
    }

    /** Opens the folder popup of the tab; the popup, once it shows. */
    static PopupWindow buckets(SelectMediaActivity activity, String tab, int header) throws Exception {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tab);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the popup opens once a second at most
        fragment.getView().findViewById(header).performClick();
        // The wait polls until the application's latest popup window exists and is showing.
        EditorPanelTestBase.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                return popup != null && popup.isShowing();
            }
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Opens the folder popup of the tab and picks the row named name. */
    static void pickBucket(SelectMediaActivity activity, String tab, int header, String name) throws Exception {
        ListView list = (ListView) buckets(activity, tab, header).getContentView().findViewById(R.id.lvBucket);
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            if (name.equals(list.getAdapter().getItem(row))) {
                // The row is clicked by position without a view, and the main looper is then idled
                // so the grid's reload starts.
                list.performItemClick(null, row, row);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no folder " + name);
    }

    @Test
    public void thePickerListsTheVideosWithTheirDurationsAndThePhotosNewestFirst() throws Exception {
        TestMedia.install(app);
        SelectMediaActivity activity = Robolectric.buildActivity(SelectMediaActivity.class).setup().get();

        // The videos tab shows first. Its three cells are the text board at position 0 and the two
        // sample videos.
        GridView videos = grid(activity, "videos", 3);
        assertTrue(videos.getItemAtPosition(0) == null); // the text board
        assertTrue(path(videos, 1).endsWith("DCIM/Camera/video_pattern.mp4"));
        assertTrue(path(videos, 2).endsWith("Movies/video_bars.mp4"));
        assertEquals("00:03", ((TextView) videos.getChildAt(1).findViewById(R.id.ivVideoDur)).getText().toString());
        assertEquals("00:05", ((TextView) videos.getChildAt(2).findViewById(R.id.ivVideoDur)).getText().toString());

        activity.findViewById(R.id.select_media_tab_photo).performClick();
        GridView photos = grid(activity, "photos", 3); // the album: the camera's photos
        assertTrue(path(photos, 1).endsWith("DCIM/Camera/photo_pattern.jpg"));
        assertTrue(path(photos, 2).endsWith("DCIM/Camera/photo_mandelbrot.jpg"));
        assertEquals(View.GONE, photos.getChildAt(1).findViewById(R.id.ivVideoDur).getVisibility());
    }

    @Test
    public void aFolderOfThePopupListsItsMediaAlone() throws Exception {
        TestMedia.install(app);
        SelectMediaActivity activity = Robolectric.buildActivity(SelectMediaActivity.class).setup().get();
        grid(activity, "videos", 3);

        // Picking the Movies folder leaves two cells, the text board and that folder's one video,
        // and puts the folder's name in the header.
        pickBucket(activity, "videos", R.id.llVideoBucket, "Movies");
        GridView videos = grid(activity, "videos", 2);
        assertTrue(path(videos, 1).endsWith("Movies/video_bars.mp4"));
        assertEquals("Movies", ((TextView) activity.findViewById(R.id.tvVideoBuckname)).getText().toString());

        activity.findViewById(R.id.select_media_tab_photo).performClick();
        grid(activity, "photos", 3);
        pickBucket(activity, "photos", R.id.llPhotoBucket, "Pictures");
        GridView photos = grid(activity, "photos", 2);
        assertTrue(path(photos, 1).endsWith("Pictures/photo_green.jpg"));
        // The all-photos bucket lists four cells, one more than the camera album shown first, with
        // the Pictures photo last.
        pickBucket(activity, "photos", R.id.llPhotoBucket, app.getString(R.string.bucket_all_photos));
        photos = grid(activity, "photos", 4);
        assertTrue(path(photos, 3).endsWith("Pictures/photo_green.jpg"));
    }

    @Test
    public void chosenMediaAreNumberedInTheOrderOfChoice() throws Exception {
        TestMedia.install(app);
        SelectMediaActivity activity = Robolectric.buildActivity(SelectMediaActivity.class).setup().get();
        GridView videos = grid(activity, "videos", 3);
        click(videos, 2);
        activity.findViewById(R.id.select_media_tab_photo).performClick();
        GridView photos = grid(activity, "photos", 3);
        click(photos, 1);
        click(photos, 2);
        // Numbers run across both tabs in the order of choice. The video chosen first is 1, the
        // two photos are 2 and 3, and the confirm button counts 3.
        assertEquals("-1", "-" + number(videos, 2));
        assertEquals("2 3", number(photos, 1) + " " + number(photos, 2));
        assertEquals(app.getString(R.string.select_media_confirm, 3),
                ((TextView) activity.findViewById(R.id.select_media_confirm)).getText().toString());

        click(videos, 2); // deselected: the photos move up
        assertEquals("- 1 2", number(videos, 2) + " " + number(photos, 1) + " " + number(photos, 2));

        // chosen in another folder, the video keeps its number when listed again
        click(videos, 1);
        // The video at position 1 is chosen third. Switching to Movies and back to all videos
        // rebuilds the grid, which must still show that number.
        pickBucket(activity, "videos", R.id.llVideoBucket, "Movies");
        pickBucket(activity, "videos", R.id.llVideoBucket, app.getString(R.string.bucket_all_videos));
        videos = grid(activity, "videos", 3);
        assertEquals("3", number(videos, 1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theTextBoardMakesATextPictureThatAppendModeReturns() throws Exception {
        TestMedia.install(app);
        // The boolean extra selects append mode, in which the picker finishes and returns the
        // media to its caller, as the assertions below show.
        Intent intent = new Intent(app, SelectMediaActivity.class).putExtra("追加资源", true);
        SelectMediaActivity picker = Robolectric.buildActivity(SelectMediaActivity.class, intent).setup().get();
        // Cell 0 of the videos grid is the text board. Clicking it starts ExtPhotoActivity for a
        // result.
        click(grid(picker, "videos", 3), 0);
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(ExtPhotoActivity.class.getName(), request.intent.getComponent().getClassName());

        ExtPhotoActivity text = Robolectric.buildActivity(ExtPhotoActivity.class, request.intent).setup().get();
        ((EditText) text.findViewById(R.id.etExtText)).setText("Hello");
        text.findViewById(R.id.ext_photo_done).performClick();
        assertTrue(text.isFinishing());
        Intent data = shadowOf(text).getResultIntent();
        // The text activity's result is handed back to the picker, which then finishes with the
        // picture as a single ImageObject.
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, data);

        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        // The ext-picture flag is 1 for a text board result and 0 for chosen media, as the next
        // test shows.
        assertEquals(1, result.getIntExtra("extra_media_objects_ext_isextpic", 0));
        assertEquals("Hello", ((ExtPicInfo) result.getParcelableExtra("extra_ext_pic_info")).getText());
        ArrayList<MediaObject> list = result.getParcelableArrayListExtra("extra_media_list");
        ImageObject picture = (ImageObject) list.get(0);
        assertEquals(1280, picture.getWidth());
        // Bytes 1 to 3 of the PNG signature are the ASCII letters PNG, so reading the first four
        // bytes checks the saved picture's format.
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(picture.getDataSource())) {
            in.read(head);
        }
        assertEquals("PNG", new String(head, 1, 3, "US-ASCII"));
        Bitmap bitmap = BitmapFactory.decodeFile(picture.getDataSource());
        assertEquals(720, bitmap.getHeight());
        // The picture is 1280 by 720, and row 360 is its vertical middle. Pure-white pixels are
        // counted in every second column, and at least one shows the text was drawn.
        int white = 0;
        for (int x = 0; x < 1280; x += 2) { // the text, in white, across the middle
            white += bitmap.getPixel(x, 360) == Color.WHITE ? 1 : 0;
        }
        assertTrue(white > 0);
    }

    @Test
    public void appendModeReturnsTheChosenMediaAsMediaObjects() throws Exception {
        TestMedia.install(app);
        Intent intent = new Intent(app, SelectMediaActivity.class).putExtra("追加资源", true);
        SelectMediaActivity activity = Robolectric.buildActivity(SelectMediaActivity.class, intent).setup().get();
        activity.findViewById(R.id.select_media_tab_photo).performClick();
        // A photo is chosen before a video, and the returned list keeps that order: an
        // ImageObject, then a VideoObject.
        click(grid(activity, "photos", 3), 2);
        activity.findViewById(R.id.select_media_tab_video).performClick();
        click(grid(activity, "videos", 3), 1);
        activity.findViewById(R.id.select_media_confirm).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(0, result.getIntExtra("extra_media_objects_ext_isextpic", -1));
        ArrayList<MediaObject> list = result.getParcelableArrayListExtra("extra_media_list");
        assertEquals(2, list.size());
        assertTrue(list.get(0) instanceof ImageObject);
        assertTrue(list.get(0).getDataSource().endsWith("photo_mandelbrot.jpg"));
        // The photo's width is 360. The video's duration, in milliseconds, rounds to 3 s.
        assertEquals(360, list.get(0).getWidth());
        assertTrue(list.get(1) instanceof VideoObject);
        assertTrue(list.get(1).getDataSource().endsWith("video_pattern.mp4"));
        assertEquals(3, Math.round(list.get(1).getDuration() / 1000f));
    }

    @Test
    public void withoutVideosOrCameraPhotosBothTabsShowTheEmptyView() throws Exception {
        // Only one photo is put in the store, and it lies outside the camera folder. The videos
        // tab therefore has no videos and the camera album has no photos, so each grid holds only
        // its first cell.
        Robolectric.setupContentProvider(TestMedia.MediaProvider.class, MediaStore.AUTHORITY);
        TestMedia.put(app, "Pictures", "photo_green.jpg", 1714557600000L);
        SelectMediaActivity activity = Robolectric.buildActivity(SelectMediaActivity.class).setup().get();
        grid(activity, "videos", 1);
        activity.findViewById(R.id.select_media_tab_photo).performClick();
        grid(activity, "photos", 1);
        for (String tab : new String[]{"videos", "photos"}) {
            View empty = activity.getSupportFragmentManager().findFragmentByTag(tab).getView().findViewById(R.id.rlNoVideos);
            assertEquals(tab, View.VISIBLE, empty.getVisibility());
        }
    }

    /** The media database, where a worker thread's query named in holds ("images#1": the second of the photos) waits for the gate (3 s at most). */
    public static class HeldMedia extends TestMedia.MediaProvider {
        /**
         * Queries to hold, named table#n, where n counts that table's worker-thread queries from
         * 0.
         */
        static final Set<String> holds = ConcurrentHashMap.newKeySet();
        /**
         * Per-table query counters, keyed by the table segment of the URI.
         */
        static final Map<String, AtomicInteger> counts = new ConcurrentHashMap<String, AtomicInteger>();
        /**
         * Released once for each held query, so a test can wait until a worker thread is blocked.
         */
        static final Semaphore held = new Semaphore(0);
        /**
         * Opened by the test to let held queries go on. A new latch is made for each test because
         * a latch cannot be reset.
         */
        static volatile CountDownLatch gate;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Segment 1 of a media store URI is the table name, such as images or video.
            String table = uri.getPathSegments().get(1);
            counts.putIfAbsent(table, new AtomicInteger());
            // Because of the short-circuit, the counter only advances for queries on threads
            // without a looper. Main-thread queries therefore never block and do not shift the
            // numbering.
            if (Looper.myLooper() == null && holds.contains(table + "#" + counts.get(table).getAndIncrement())) {
                held.release();
                try {
                    // The wait ends after 3 s even if the gate stays shut, and the query then goes
                    // on.
                    gate.await(3, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            return super.query(uri, projection, selection, args, order);
        }
    }

    /** The samples on the device, in a HeldMedia database holding the queries named. */
    private void installHeld(String... holds) throws Exception {
        // The static state is shared between tests, so it is reset here. drainPermits clears
        // releases left over from an earlier test.
        HeldMedia.holds.clear();
        HeldMedia.holds.addAll(Arrays.asList(holds));
        HeldMedia.counts.clear();
        HeldMedia.held.drainPermits();
        HeldMedia.gate = new CountDownLatch(1);
        Robolectric.setupContentProvider(HeldMedia.class, MediaStore.AUTHORITY);
        // Samples are put from last to first with times rising by 60000 each, so the first sample
        // gets the newest time.
        long taken = 1714557600000L;
        for (int i = TestMedia.SAMPLES.length - 1; i >= 0; i--) {
            TestMedia.put(app, TestMedia.SAMPLES[i][0], TestMedia.SAMPLES[i][1], taken += 60000);
        }
    }

    private static void awaitHeld(int queries) throws InterruptedException {
        // Waits up to 5 s for the given number of queries to be held. If the wait times out, the
        // test fails.
        assertTrue(HeldMedia.held.tryAcquire(queries, 5, TimeUnit.SECONDS));
    }

    @Test
    public void aPauseStopsTheAlbumLoadAtOnceAndTheAlbumLoadsAgainOnReturn() throws Exception {
        installHeld("images#1"); // the camera folder's photos
        ActivityController<SelectMediaActivity> controller = Robolectric.buildActivity(SelectMediaActivity.class).setup();
        // Blocks until the album's second photo query is held on its worker thread.
        awaitHeld(1);
        // The pause is timed while that query is still held, and it has to return in under 1 s.
        long start = System.nanoTime();
        controller.pause();
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(1));
        controller.stop();
        // The gate opens only after stop. The held load gets 200 ms to end before the activity
        // resumes and the photos tab is expected to load its three cells again.
        HeldMedia.gate.countDown();
        Thread.sleep(200);
        controller.start().resume();
        controller.get().findViewById(R.id.select_media_tab_photo).performClick();
        GridView photos = grid(controller.get(), "photos", 3);
        assertTrue(path(photos, 2).endsWith("DCIM/Camera/photo_mandelbrot.jpg"));
    }

    @Test
    public void aFolderChosenWhileTheAlbumLoadsListsItsPhotosAlone() throws Exception {
        installHeld("images#1");
        SelectMediaActivity activity = Robolectric.buildActivity(SelectMediaActivity.class).setup().get();
        activity.findViewById(R.id.select_media_tab_photo).performClick();
        awaitHeld(1);
        ListView list = (ListView) buckets(activity, "photos", R.id.llPhotoBucket).getContentView().findViewById(R.id.lvBucket);
        // Row 3 of the folder popup is Pictures while the album load is still held.
        assertEquals("Pictures", list.getAdapter().getItem(3));
        // The gate opens 300 ms later on another thread, so the folder is picked while the album
        // load is held and the album's results arrive after the choice. The grid must then list
        // only the Pictures photo.
        Executors.newSingleThreadScheduledExecutor().schedule(HeldMedia.gate::countDown, 300, TimeUnit.MILLISECONDS);
        list.performItemClick(null, 3, 3);
        Thread.sleep(300); // the album's load has ended
        assertTrue(path(grid(activity, "photos", 2), 1).endsWith("Pictures/photo_green.jpg"));
    }

    @Test
    public void allPhotosChosenWhileTheAlbumLoadsAreListed() throws Exception {
        installHeld("images#1");
        SelectMediaActivity activity = Robolectric.buildActivity(SelectMediaActivity.class).setup().get();
        activity.findViewById(R.id.select_media_tab_photo).performClick();
        awaitHeld(1);
        pickBucket(activity, "photos", R.id.llPhotoBucket, app.getString(R.string.bucket_all_photos));
        // The gate opens after all photos is picked, so the held album load ends later and the
        // grid must still reach four cells.
        HeldMedia.gate.countDown();
        grid(activity, "photos", 4);
    }

    @Test
    public void theFolderHeaderTappedTwiceWhileCountingListsEachFolderOnce() throws Exception {
        installHeld("video#0", "video#1"); // each count's first folder
        SelectMediaActivity activity = Robolectric.buildActivity(SelectMediaActivity.class).setup().get();
        View header = activity.findViewById(R.id.llVideoBucket);
        // Each tap follows a second of idling, because the popup opens at most once a second. Each
        // tap waits for its own count to be held, so two counts run at once.
        for (int tap = 1; tap <= 2; tap++) {
            EditorPanelTestBase.idle(1000);
            header.performClick();
            awaitHeld(1);
        }
        HeldMedia.gate.countDown();
        Thread.sleep(300);
        EditorPanelTestBase.idle(100);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Both counts finish after the gate opens, and the popup must still show exactly three
        // rows.
        assertEquals(3, ((ListView) popup.getContentView().findViewById(R.id.lvBucket)).getAdapter().getCount());
    }

    @Test
    public void leavingWhilePhotosLoadAndFoldersAreCountedEndsTheirWorkWithoutACrash() throws Exception {
        // One photo query and one folder count are held, so both are still running when the
        // activity is destroyed.
        installHeld("images#0", "video#0");
        ActivityController<SelectMediaActivity> controller = Robolectric.buildActivity(SelectMediaActivity.class).setup();
        awaitHeld(1);
        EditorPanelTestBase.idle(1000);
        controller.get().findViewById(R.id.llVideoBucket).performClick();
        awaitHeld(1);
        controller.pause().stop().destroy();
        final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        // Uncaught exceptions from worker threads are collected through the default handler while
        // the held queries finish. The earlier handler is restored in finally so later tests are
        // unaffected.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                crashes.add(e);
            }
        });
        try {
            HeldMedia.gate.countDown();
            Thread.sleep(300);
            EditorPanelTestBase.idle(100);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // An empty list prints as [], and on failure the message shows each crash.
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void aVideoChosenBeforeItsGridIsRebuiltIsDeselectedThere() throws Exception {
        TestMedia.install(app);
        SelectMediaActivity activity = Robolectric.buildActivity(SelectMediaActivity.class).setup().get();
        click(grid(activity, "videos", 3), 1);
        Fragment videos = activity.getSupportFragmentManager().findFragmentByTag("videos");
        // Detach and attach rebuild the videos fragment's view and grid, while the video chosen
        // before stays in the picker's selection.
        activity.getSupportFragmentManager().beginTransaction().detach(videos).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.getSupportFragmentManager().beginTransaction().attach(videos).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        // Clicking the same cell in the rebuilt grid must deselect it, which brings the confirm
        // button's count back to zero.
        click(grid(activity, "videos", 3), 1);
        assertEquals(app.getString(R.string.select_media_confirm, 0),
                ((TextView) activity.findViewById(R.id.select_media_confirm)).getText().toString());
    }
}
