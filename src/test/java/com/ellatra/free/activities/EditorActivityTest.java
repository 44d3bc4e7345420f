/*
 * Drives EditorActivity under Robolectric with native graphics, so bitmaps are really encoded,
 * decoded and drawn. MediaStoreProvider is registered for the media authority, so picked and saved
 * pictures are files in a temporary folder. Each test starts the activity through start, builds
 * state with pickPhoto and placeOverlay, and acts through clicks, menu items and synthetic touch
 * events. It then asserts on views, bitmap pixels, toasts, started intents and log lines. waitFor
 * pumps the main looper because the image loader decodes on its own threads.
 */
package com.ellatra.free.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.carprank.free.R;
import com.ellatra.free.helpers.SharedPrefHelper;
import com.ellatra.free.ui.FireImageView;
import com.ellatra.free.ui.TouchImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorActivityTest {
    /**
     * A red-dominant colour, so blended pixels can be judged by comparing their red and green
     * channels.
     */
    private static final int PHOTO_COLOUR = Color.rgb(200, 60, 60);
    /**
     * Served by MediaStoreProvider as a file named 1000 in its folder, because the provider names
     * files by the URI's last segment.
     */
    private static final Uri PHOTO = Uri.parse("content://media/external/images/media/1000");
    private MediaStoreProvider media;
    private EditorActivity activity;

    @Before
    public void setUp() {
        // Registers a new provider for each test, so its id counter starts at zero and the first
        // image saved in a test is always id 1. MediaStore's external images URI also falls under
        // this authority.
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @After
    public void tearDown() {
        // The loader is a process-wide singleton, so it is torn down here to keep one test's
        // loader state out of the next.
        ImageLoader.getInstance().destroy();
    }

    /**
     * Only when firstRun is false is SharedPrefHelper.isFirstRun called with true, before the
     * activity is built, so creation sees that preference. The wait ensures layout has given the
     * root a width, since TouchImageView cannot fit a picture into a zero-sized view.
     */
    private void start(boolean firstRun) throws Exception {
        if (!firstRun) {
            SharedPrefHelper.isFirstRun(RuntimeEnvironment.getApplication(), true);
        }
        activity = Robolectric.buildActivity(EditorActivity.class).setup().get();
        waitFor(() -> view(R.id.root).getWidth() > 0);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    /** Lets the main looper run while the image loader works on its own threads. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs up to 1000 rounds of 10 ms, about ten seconds. The final assertion turns a timeout
        // into a failure instead of letting the test go on with stale views.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Taps the add button and answers the picker with a 200 x 100 photo. */
    private TouchImageView pickPhoto() throws Exception {
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(PHOTO_COLOUR);
        // The file behind PHOTO is rewritten on every call, so the loader always decodes this 200
        // × 100 PNG.
        try (FileOutputStream out = new FileOutputStream(media.file(PHOTO))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        view(R.id.add_button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // Delivers the gallery's answer straight to the activity, with PHOTO as the chosen
        // picture.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PHOTO));
        TouchImageView picture = view(R.id.image);
        // Waits for an intrinsic width of 200 rather than for any drawable, so only the decoded
        // photo counts.
        waitFor(() -> picture.getVisibility() == View.VISIBLE
                && picture.getDrawable() != null && picture.getDrawable().getIntrinsicWidth() == 200);
        return picture;
    }

    /** Chooses a drawer category and taps one of its icons; returns the overlay, once loaded. */
    private FireImageView placeOverlay(int category, int icon) throws Exception {
        ListView drawer = view(R.id.left_drawer);
        // Passing the category index as both position and id picks that drawer entry.
        drawer.performItemClick(null, category, category);
        ((LinearLayout) view(R.id.fire_list)).getChildAt(icon).performClick();
        FrameLayout overlays = view(R.id.fire_wrapper);
        // The newest overlay is the wrapper's last child, so this finds the one the tap just
        // added.
        FireImageView fire = (FireImageView) overlays.getChildAt(overlays.getChildCount() - 1);
        waitFor(() -> fire.getDrawable() != null);
        return fire;
    }

    private static Bitmap bitmap(ImageView view) {
        // Assumes the view holds a BitmapDrawable; any other drawable throws ClassCastException.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A one-pointer event in the view's own coordinates, whose down time equals its event time
        // and which has no modifier keys.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void drag(View view, float dx, float dy) {
        // Starts at (10, 10) and moves in two equal halves, so code that works from the previous
        // position sees two steps that add up to (dx, dy). The up event ends at the full offset.
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, 10 + dx / 2, 10 + dy / 2);
        touch(view, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy);
        touch(view, MotionEvent.ACTION_UP, 10 + dx, 10 + dy);
    }

    /** Two fingers on the view's middle row move apart from a span of 180 px to one of 300 px. */
    private static void pinchOut(View view) {
        long start = SystemClock.uptimeMillis();
        PointerProperties[] fingers = { new PointerProperties(), new PointerProperties() };
        PointerCoords[] at = { new PointerCoords(), new PointerCoords() };
        for (int step = 0; step <= 6; step++) {
            for (int i = 0; i < 2; i++) {
                fingers[i].id = i;
                // Each finger sits 90 + 10 × step px from the centre, so the span grows from 180
                // px at step 0 to 300 px at step 6, a factor of about 1.67.
                at[i].x = view.getWidth() / 2f + (i == 0 ? -1 : 1) * (90 + step * 10);
                at[i].y = view.getHeight() / 2f;
            }
            // The first event is the second finger's pointer-down, with pointer index 1 shifted
            // into the action; all later events are moves.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN
                    | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            if (step == 0) {
                // The first finger goes down alone before the second one joins, as it would on a
                // real screen.
                touch(view, MotionEvent.ACTION_DOWN, at[0].x, at[0].y);
            }
            // Events are 10 ms apart and share one down time. Both pointers come from the
            // touchscreen source, with precision 1 and no meta, button or edge state.
            MotionEvent event = MotionEvent.obtain(start, start + step * 10, action, 2, fingers, at,
                    0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private static String latestToast() {
        // Returns null until some toast has been shown, which the max-size loop in
        // scaleStepsTenPercentAndStopsAtMaxSize relies on.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void startShowsCategoriesFirstIconsAndOpenDrawer() throws Exception {
        start(true);

        ListView drawer = view(R.id.left_drawer);
        assertEquals(5, drawer.getAdapter().getCount());
        assertEquals(activity.getString(R.string.navi7), drawer.getAdapter().getItem(4));
        assertEquals(6, ((LinearLayout) view(R.id.fire_list)).getChildCount());
        assertTrue(((DrawerLayout) view(R.id.drawer_layout)).isDrawerOpen(drawer));
    }

    @Test
    public void pickedPhotoShowsAndHidesAddButtonWhileCancelledPickAsksForOne() throws Exception {
        start(false);
        view(R.id.add_button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.choose_picture), latestToast());

        TouchImageView picture = pickPhoto();
        assertEquals(PHOTO_COLOUR, bitmap(picture).getPixel(100, 50));
        assertEquals(View.GONE, view(R.id.add_button).getVisibility());

        // A large photo is decoded only by the loader, which scales it down.
        try (FileOutputStream out = new FileOutputStream(media.file(PHOTO))) {
            Bitmap.createBitmap(2000, 1000, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Right after the second result the old 200-wide drawable is still shown, because decoding
        // is asynchronous. The wait then sees the new drawable replace it, at less than 2000 px
        // wide.
        shadowOf(activity).clickMenuItem(R.id.change_image);
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PHOTO));
        assertEquals(200, picture.getDrawable().getIntrinsicWidth());
        waitFor(() -> picture.getDrawable().getIntrinsicWidth() != 200);
        assertTrue(picture.getDrawable().getIntrinsicWidth() < 2000);
    }

    @Test
    public void photoZoomsAndPansAndFitsAgain() throws Exception {
        start(false);
        TouchImageView picture = pickPhoto();
        // Clearing the log first means the Point: check below only sees lines produced by the zoom
        // and the drag.
        ShadowLog.clear();

        picture.setZoom(2);
        assertEquals(2, picture.getCurrentZoom(), 0.001);
        assertTrue(picture.isZoomed());
        assertEquals(100, picture.getZoomedRect().width(), 0.5);
        assertEquals(100, picture.getScrollPosition().x, 0.5);

        drag(picture, -64, 0);
        assertEquals(120, picture.getScrollPosition().x, 0.5);
        assertTrue(ShadowLog.getLogsForTag("EditorActivity").stream()
                .anyMatch(log -> log.msg.startsWith("Point: ")));

        picture.fitImageToView();
        assertFalse(picture.isZoomed());
        assertEquals(200, picture.getZoomedRect().width(), 0.5);
        // The pinch stretches the span by about 1.67. The assertion only asks for more than 1.2,
        // leaving room for however much of the gesture the detector turns into scaling.
        pinchOut(picture);
        assertTrue(picture.getCurrentZoom() > 1.2);
    }

    @Test
    public void categoriesFillIconRowAndDentsShowHintUntilDismissedForGood() throws Exception {
        start(true);
        ListView drawer = view(R.id.left_drawer);
        LinearLayout icons = view(R.id.fire_list);
        int[] counts = { 6, 6, 2, 6, 1 };
        for (int category = 0; category < counts.length; category++) {
            drawer.performItemClick(null, category, category);
            assertEquals(counts[category], icons.getChildCount());
        }
        // The drawer slides shut as frames are drawn.
        View screen = activity.getWindow().getDecorView();
        // Drawing the whole window onto an offscreen canvas, 30 frames 20 ms apart, lets about 600
        // ms of the drawer's closing run.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(20));
            screen.draw(canvas);
        }
        assertFalse(((DrawerLayout) view(R.id.drawer_layout)).isDrawerOpen(drawer));

        android.app.AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.how_to_blend_title), shadowOf(hint).getTitle());
        // The negative button is the never-again choice that HowToDialogsHelper saves through
        // SharedPrefHelper. Idling the looper lets the click finish before the next category is
        // chosen.
        hint.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        drawer.performItemClick(null, 3, 3);
        assertSame(hint, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void tappedIconPlacesOneOverlayAndHighlightsIcon() throws Exception {
        start(false);
        FireImageView fire = placeOverlay(0, 1);
        ImageView icon = (ImageView) ((LinearLayout) view(R.id.fire_list)).getChildAt(1);

        assertEquals(R.drawable.fire0, fire.getFireId());
        assertEquals(activity.getColor(android.R.color.holo_red_light),
                ((ColorDrawable) icon.getBackground()).getColor());
        assertEquals(View.VISIBLE, view(R.id.turn_left).getVisibility());
        assertEquals(View.GONE, view(R.id.create_mask).getVisibility());
        // Tapping the same icon a second time must keep the wrapper at one overlay rather than add
        // another.
        icon.performClick();
        assertEquals(1, ((FrameLayout) view(R.id.fire_wrapper)).getChildCount());
    }

    @Test
    public void overlayFollowsTheFinger() throws Exception {
        start(false);
        FireImageView fire = placeOverlay(0, 0);

        // The expected margins equal the drag, so the overlay starts at margins 0, 0 and moves by
        // the finger's offset.
        drag(fire, 40, 55);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fire.getLayoutParams();
        assertEquals(40, params.leftMargin);
        assertEquals(55, params.topMargin);
    }

    @Test
    public void turnGrowsTheOverlaysBounds() throws Exception {
        start(false);
        FireImageView fire = placeOverlay(0, 0);

        // Turning the 100 px wide overlay makes its bitmap grow to hold the turned corners, to
        // about 102 px each way.
        view(R.id.turn_right).performClick();
        assertEquals(102, bitmap(fire).getWidth(), 1);
        assertEquals(102, bitmap(fire).getHeight(), 1);
    }

    @Test
    public void scaleStepsTenPercentAndStopsAtMaxSize() throws Exception {
        start(false);
        FireImageView fire = placeOverlay(0, 0);

        // Steps go by a factor of 1.1: 100 × 1.1 = 110, then 110 / 1.1 = 100, and 100 / 1.1 ≈
        // 90.9, which the assertion expects as 91.
        view(R.id.scale_up).performClick();
        assertEquals(110, bitmap(fire).getWidth());
        view(R.id.scale_down).performClick();
        view(R.id.scale_down).performClick();
        assertEquals(91, bitmap(fire).getWidth());

        // Relies on no toast having been shown earlier in this test, so the loop ends at the first
        // toast, which must be the max-size one.
        while (latestToast() == null) {
            view(R.id.scale_up).performClick();
        }
        assertEquals(activity.getString(R.string.max_image_size), latestToast());
        // At the stop the width is at most 2048 and one more 10 % step would pass it, so the limit
        // is checked before the overlay grows.
        assertTrue(bitmap(fire).getWidth() <= 2048 && bitmap(fire).getWidth() * 1.1 > 2048);
    }

    @Test
    public void deleteRemovesOverlayAndItsIconPlacesANewOne() throws Exception {
        start(false);
        FireImageView fire = placeOverlay(0, 0);
        FrameLayout overlays = view(R.id.fire_wrapper);

        // Deleting removes the overlay and clears its icon's highlight. A later tap on that icon
        // places a new overlay object rather than restoring the old one.
        view(R.id.delete).performClick();
        assertEquals(0, overlays.getChildCount());
        ImageView icon = (ImageView) ((LinearLayout) view(R.id.fire_list)).getChildAt(0);
        assertNotEquals(activity.getColor(android.R.color.holo_red_light),
                ((ColorDrawable) icon.getBackground()).getColor());
        icon.performClick();
        assertEquals(1, overlays.getChildCount());
        assertNotSame(fire, overlays.getChildAt(0));
    }

    @Test
    public void blendMixesDentWithPhotoAndLocksIt() throws Exception {
        start(false);
        // Blending with no photo yet only shows a toast.
        view(R.id.create_mask).performClick();
        assertEquals(activity.getString(R.string.choose_picture_first), latestToast());

        TouchImageView picture = pickPhoto();
        FireImageView dent = placeOverlay(3, 0);
        int dentColour = bitmap(dent).getPixel(50, 50);
        // The drag offset puts the point 50 px into the dent over the picture's centre, so the
        // pixel sampled at (50, 50) lies on the photo.
        drag(dent, picture.getWidth() / 2 - 50, picture.getHeight() / 2 - 50);
        view(R.id.create_mask).performClick();

        // The blended pixel must differ from both the dent's original and the plain photo, and
        // must lean red like PHOTO_COLOUR, which shows the photo's colour was mixed in.
        int blended = bitmap(dent).getPixel(50, 50);
        assertNotEquals(dentColour, blended);
        assertNotEquals(PHOTO_COLOUR, blended);
        assertTrue(Color.red(blended) > Color.green(blended));
        assertTrue(dent.isMasked());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dent.getLayoutParams();
        int left = params.leftMargin;
        // A blended dent is locked, so dragging it leaves its margin unchanged.
        drag(dent, 30, 30);
        assertEquals(left, params.leftMargin);
    }

    @Test
    public void blendPastThePhotosEdgeIsRefused() throws Exception {
        start(false);
        TouchImageView picture = pickPhoto();
        FireImageView dent = placeOverlay(3, 1);

        // Leaves the dent's left edge 60 px short of the picture's right edge. The blend is
        // refused there, and the dent stays movable by exactly the 30 px it is dragged back.
        drag(dent, picture.getWidth() - 60, 0);
        view(R.id.create_mask).performClick();
        assertEquals(activity.getString(R.string.error_damage_out_of), latestToast());
        assertFalse(dent.isMasked());
        int left = ((FrameLayout.LayoutParams) dent.getLayoutParams()).leftMargin;
        drag(dent, -30, 0);
        assertEquals(left - 30, ((FrameLayout.LayoutParams) dent.getLayoutParams()).leftMargin);
    }

    @Test
    public void saveStoresThePictureAreaInMediaStore() throws Exception {
        start(false);
        shadowOf(activity).clickMenuItem(R.id.save);
        // Saving without a photo is refused with a toast. After a photo is picked, the save is the
        // provider's first insert in this test, so it gets id 1.
        assertEquals(activity.getString(R.string.choose_picture_first), latestToast());

        TouchImageView picture = pickPhoto();
        placeOverlay(0, 0);
        shadowOf(activity).clickMenuItem(R.id.save);

        assertEquals(activity.getString(R.string.image_saved), latestToast());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Any URI ending in 1 reaches the same file, because the provider uses only the last path
        // segment. Only the bounds are decoded, to compare the type and size with the picture
        // view.
        BitmapFactory.decodeFile(media.file(Uri.parse("content://media/x/1")).getPath(), bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        assertEquals(picture.getWidth(), bounds.outWidth);
        assertEquals(picture.getHeight(), bounds.outHeight);
        assertEquals(View.VISIBLE, view(R.id.controls).getVisibility());
    }

    @Test
    public void shareSendsTheSavedPicture() throws Exception {
        start(false);
        shadowOf(activity).clickMenuItem(R.id.share);
        // Sharing with no photo shows the sharing error. After a pick, the send intent carries a
        // PNG stream pointing at file 1 in the provider's folder.
        assertEquals(activity.getString(R.string.error_sharing), latestToast());

        pickPhoto();
        placeOverlay(0, 0);
        shadowOf(activity).clickMenuItem(R.id.share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(Uri.fromFile(media.file(Uri.parse("content://media/x/1"))),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void hideShowControlsTogglesWithAPhoto() throws Exception {
        start(false);
        pickPhoto();
        // A RoboMenu filled by onCreateOptionsMenu gives a real MenuItem whose title the activity
        // can change.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.hideshowcontrols);

        // The first selection hides the controls and icon row as INVISIBLE and switches the title
        // to show_controls; the second selection brings them back.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        assertEquals(View.INVISIBLE, view(R.id.controls).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.fire_list_wrapper).getVisibility());
        assertEquals(activity.getString(R.string.show_controls), item.getTitle());

        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        assertEquals(View.VISIBLE, view(R.id.controls).getVisibility());
        assertEquals(activity.getString(R.string.hide_controls), item.getTitle());
    }

    @Test
    public void rateMeOpensTheStorePage() throws Exception {
        start(false);
        shadowOf(activity).clickMenuItem(R.id.rate_me);

        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.caronfire.free", rate.getDataString());

        // With no market app, only a browser answers.
        String page = "http://play.google.com/store/apps/details?id=com.caronfire.free";
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(page));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browse, browser);
        // With activity checking on, startActivity throws ActivityNotFoundException for intents
        // that nothing resolves. The market intent therefore fails, and only the web page intent,
        // resolved by the browser entry registered above, is started.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.rate_me);
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareAppSendsTheStoreLink() throws Exception {
        start(false);
        shadowOf(activity).clickMenuItem(R.id.share_app);

        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // Only the end of the text is checked, so any message may come before the store link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.carprank.free"));
    }

    @Test
    public void startAndStopAreReportedToAnalytics() {
        // Builds the activity directly, without start, since only the start and stop reports
        // matter. The log must hold exactly those two lines, in that order.
        Robolectric.buildActivity(EditorActivity.class).setup().stop();

        List<String> reports = ShadowLog.getLogsForTag("GoogleAnalytics").stream()
                .map(log -> log.msg).collect(Collectors.toList());
        assertEquals(Arrays.asList("Activity start: " + EditorActivity.class.getName(),
                "Activity stop: " + EditorActivity.class.getName()), reports);
    }
}
