/*
 * Tests ScreenFilterService, an accessibility service, under Robolectric by replacing its
 * screenshots with bitmaps drawn in the test. PictureShadow returns the bitmap held in screen for
 * any wrapped hardware buffer, and WindowShotShadow sends window shots down the same path, so each
 * test sets screen before it sends events. connect builds, binds and connects the service; events
 * then go straight to onAccessibilityEvent, and waitFor idles the main looper until the expected
 * effect shows. Tests cover the explicit-picture filter (back action, cover, scorer, edition,
 * blank screen), face-blur boxes (gender choice, scrolling, screen changes) and how the front app
 * and the keyboard area are tracked.
 */
package com.dorrabex.dpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorSpace;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.HardwareBuffer;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowLooper;

import app.policy.CheckerboardView;
import app.policy.DebugLog;
import app.policy.FaceDetectorPipeline;
import app.policy.TrackedFace;

/**
 * The screen filter service as Android binds it. Robolectric's screenshot is a blank 1x1 buffer,
 * so the two shadows below hand the service a picture drawn by the app's own test-card views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreenFilterServiceTest.PictureShadow.class, ScreenFilterServiceTest.WindowShotShadow.class})
public class ScreenFilterServiceTest {
    // Pixel size of every drawn screen; the full-screen test windows use the same bounds.
    private static final int W = 320, H = 470;

    /** The screen's picture, whatever the service photographs. */
    @Implements(Bitmap.class)
    public static class PictureShadow extends ShadowLegacyBitmap {
        /**
         * volatile so a picture set on the test thread is seen by whichever thread finishes the
         * screenshot.
         */
        static volatile Bitmap screen;

        @Implementation
        protected static Bitmap wrapHardwareBuffer(HardwareBuffer buffer, ColorSpace space) {
            // The buffer is ignored, so every screenshot becomes the current test picture.
            return screen;
        }
    }

    /** A window's picture is the screen's picture (Robolectric has no takeScreenshotOfWindow). */
    @Implements(AccessibilityService.class)
    public static class WindowShotShadow extends ShadowAccessibilityService {
        @Implementation(minSdk = 34)
        protected void takeScreenshotOfWindow(int windowId, Executor executor, AccessibilityService.TakeScreenshotCallback callback) {
            // Window shots exist from API 34; here they take the display-0 screenshot, which the
            // bitmap shadow turns into the same picture.
            takeScreenshot(0, executor, callback);
        }
    }

    private Application app;
    private SharedPreferences prefs;
    private ServiceController<ScreenFilterService> controller;
    private ScreenFilterService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.createDeviceProtectedStorageContext().getSharedPreferences("dorrabex", Context.MODE_PRIVATE);
        prefs.edit().putString("edition", "adult").commit();
        // The log buffers are static, so they are emptied; otherwise lines such as "face(s)" from
        // an earlier test could end the waits.
        DebugLog.mainBuffer.clear();
        DebugLog.overlayBuffer.clear();
    }

    @After
    public void tearDown() {
        // Only tests that called connect have a controller to destroy.
        if (controller != null) controller.destroy();
    }

    private void connect() {
        controller = Robolectric.buildService(ScreenFilterService.class).create().bind();
        service = controller.get();
        // bind() only hands back the binder, so onServiceConnected, which the system calls once an
        // accessibility service is ready, is called here by hand.
        service.onServiceConnected();
    }

    /** Pixels painted by a test card's rectangles (all the cards draw) on a white screen. */
    private static Bitmap draw(int left, int top, Consumer<Canvas> painter) {
        // Starts from an all-white W×H screen; only drawRect is captured, each rectangle shifted
        // by (left, top) and clipped to the screen.
        int[] pixels = new int[W * H];
        Arrays.fill(pixels, Color.WHITE);
        painter.accept(new Canvas() {
            @Override
            public void drawRect(float l, float t, float r, float b, Paint paint) {
                // Example: rect (0,0,10,10) with left 40 and top 100 fills x 40..49 and y
                // 100..109; anything beyond 320×470 is dropped by the min/max bounds.
                for (int y = Math.max(0, top + (int) t); y < Math.min(H, top + (int) b); y++) {
                    for (int x = Math.max(0, left + (int) l); x < Math.min(W, left + (int) r); x++) {
                        pixels[y * W + x] = paint.getColor();
                    }
                }
            }
        });
        return Bitmap.createBitmap(pixels, W, H, Bitmap.Config.ARGB_8888);
    }

    private static Bitmap draw(View view, int left, int top, int size) {
        // Lays the view out as a size×size square so it draws at full size; at (0,60) with size
        // 320 the card covers rows 60 to 379.
        view.layout(0, 0, size, size);
        return draw(left, top, view::draw);
    }

    private static Bitmap blank() {
        return draw(0, 0, canvas -> { });
    }

    private static AccessibilityEvent event(int type, String pkg) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(pkg);
        // Each event carries the same browser tab activity as its class name, whatever package is
        // given.
        event.setClassName("org.chromium.chrome.browser.ChromeTabbedActivity");
        return event;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds, at least 10 s.
        waitFor(condition, 500);
    }

    private static void waitFor(BooleanSupplier condition, int rounds) throws InterruptedException {
        // Each round runs the main looper's due tasks, then sleeps; on timeout it returns quietly
        // and the caller's assertions decide.
        for (int i = 0; i < rounds && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private boolean wentBack() {
        // The filter answers an explicit picture with the system back action.
        return shadowOf(service).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_BACK);
    }

    private int checksToday() {
        // The count of screen checks kept in the preferences.
        return prefs.getInt("screen_filter_checks", 0);
    }

    @Test
    public void explicitTestCardInChromeIsCoveredAndSentBack() throws Exception {
        prefs.edit().putBoolean("screen_filter_on", true).commit();
        PictureShadow.screen = draw(new CheckerboardView(app), 0, 60, W);
        connect();

        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.android.chrome"));
        // The browser's content change makes the service photograph the screen, and the
        // checkerboard card is judged explicit.
        waitFor(this::wentBack);

        assertTrue(wentBack());
        // labelView is the cover over the screen; the preferences record which scorer judged the
        // picture.
        assertNotNull("the screen is covered", service.labelView);
        assertEquals("Marqo/nsfw-image-detection-384", prefs.getString("screen_filter_scorer", null));
    }

    @Test
    public void testPageAsksForAPictureWhenItComesToTheFront() throws Exception {
        prefs.edit().putBoolean("screen_filter_on", true).commit();
        PictureShadow.screen = draw(new CheckerboardView(app), 0, 60, W);
        connect();

        // No event is sent: the test page alone must make the service check the screen when it
        // comes to the front.
        Robolectric.buildActivity(ScreenFilterTestActivity.class).setup();
        waitFor(this::wentBack);

        assertTrue(wentBack());
    }

    @Test
    public void blankScreenIsScoredAndLeftAlone() throws Exception {
        prefs.edit().putBoolean("screen_filter_on", true).commit();
        PictureShadow.screen = blank();
        connect();

        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.android.chrome"));
        waitFor(() -> checksToday() > 0);

        // Exactly one check is counted for the white screen; 25 more rounds then show no back
        // action and no cover.
        assertEquals(1, checksToday());
        waitFor(this::wentBack, 25);
        assertFalse(wentBack());
        assertEquals(null, service.labelView);
    }

    @Test
    public void idleOutsideTheAdultEdition() throws Exception {
        prefs.edit().putString("edition", "family").putBoolean("screen_filter_on", true).commit();
        PictureShadow.screen = draw(new CheckerboardView(app), 0, 60, W);
        connect();

        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.android.chrome"));
        // In the family edition, 50 rounds pass with no check counted and no back action.
        waitFor(() -> checksToday() > 0 || wentBack(), 50);

        assertEquals(0, checksToday());
        assertFalse(wentBack());
    }

    private static AccessibilityWindowInfo window(int id, int type, String pkg, Rect bounds) {
        // Each window's root node names the window's package.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(pkg);
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        shadowOf(window).setId(id);
        shadowOf(window).setType(type);
        shadowOf(window).setBoundsInScreen(bounds);
        // Application windows are active, focused and on layer 1; other types, such as the
        // keyboard, sit on layer 2 above them.
        shadowOf(window).setActive(type == AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowOf(window).setFocused(type == AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowOf(window).setRoot(root);
        shadowOf(window).setLayer(type == AccessibilityWindowInfo.TYPE_APPLICATION ? 1 : 2);
        return window;
    }

    /** Chrome in front in one full-screen window showing the woman's face card at (40,100). */
    private void chromeShowsWomansCard(String who) throws Exception {
        prefs.edit().putBoolean("face_blur_on", true).putString("face_blur_who", who).commit();
        // A yellow and cyan card, 160 px square at (40,100), so it spans x 40..199 and y 100..259.
        PictureShadow.screen = draw(new CheckerboardView(app, Color.YELLOW, Color.CYAN), 40, 100, 160);
        connect();
        showInFront(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.android.chrome"));
    }

    private void showInFront(AccessibilityEvent event) throws Exception {
        // One full-screen application window, id 7, for the event's package, so that package is
        // the one in front.
        shadowOf(service).setWindows(Collections.singletonList(
                window(7, AccessibilityWindowInfo.TYPE_APPLICATION, event.getPackageName().toString(), new Rect(0, 0, W, H))));

        service.onAccessibilityEvent(event);
        // The first wait ends once a box is tracked or the log shows the detector's face count;
        // the second allows up to 25 more rounds, since the count can be logged before the box is
        // added.
        waitFor(() -> !service.trackedBoxes.isEmpty() || DebugLog.INSTANCE.recentLinesText().contains("face(s)"));
        waitFor(() -> !service.trackedBoxes.isEmpty(), 25);
    }

    @Test
    public void womansFaceCardGetsABoxOnTheOverlay() throws Exception {
        chromeShowsWomansCard("women");

        assertEquals("com.android.chrome", service.frontPackage);
        // The detector holder must hold a FaceDetectorPipeline built from the app's models.
        assertTrue("the shipped models are loaded", service.getFaceDetectorHolder().getValue() instanceof FaceDetectorPipeline);
        assertEquals(1, service.trackedBoxes.size());
        RectF box = service.trackedBoxes.get(0).rawBox;
        // A sure face with no picture node around it: a column from the card's top down.
        assertTrue("box " + box, box.contains(new RectF(46, 106, 194, 254)) && box.top > 90);
        assertNotNull(service.overlayView);
        // The face_blurs counter can be written after the overlay appears, so it is awaited; one
        // face gives exactly one.
        waitFor(() -> prefs.getInt("face_blurs", 0) > 0, 100);
        assertEquals("the new blur is counted", 1, prefs.getInt("face_blurs", 0));
    }

    @Test
    public void womansFaceCardIsLeftAloneWhenMenAreChosen() throws Exception {
        chromeShowsWomansCard("men");

        // The detector finds the one face, but with men chosen it tracks no box and adds no
        // overlay.
        assertTrue(DebugLog.INSTANCE.recentLinesText().contains("1 face(s)"));
        assertTrue(service.trackedBoxes.isEmpty());
        assertEquals(null, service.overlayView);
    }

    @Test
    public void boxFollowsScrollingAndGoesWhenTheScreenUnderItChanges() throws Exception {
        chromeShowsWomansCard("women");
        float top = service.trackedBoxes.get(0).rawBox.top;

        AccessibilityEvent scroll = event(AccessibilityEvent.TYPE_VIEW_SCROLLED, "com.android.chrome");
        scroll.setScrollX(-1);
        scroll.setScrollY(-1);
        // A scroll position of -1 is undefined, so only the delta of 50 counts, moving the box top
        // up by 50 px.
        scroll.setScrollDeltaY(50);
        service.onAccessibilityEvent(scroll);
        assertEquals(top - 50, service.trackedBoxes.get(0).rawBox.top, 0.01f);

        PictureShadow.screen = blank();
        // Sleeps long enough for the service to take a new picture for faces.
        Thread.sleep(400); // pictures for faces are at least 340 ms apart
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.android.chrome"));
        // A white screen under the box makes the service drop every box at once and log the
        // reason.
        waitFor(service.trackedBoxes::isEmpty, 100);
        assertTrue(service.trackedBoxes.isEmpty());
        assertTrue(DebugLog.INSTANCE.recentLinesText().contains("box(es) gone at once: the screen under them changed"));
    }

    @Test
    public void newAppIsInFrontOnlyOnceTheOldOneHasGoneAndTheKeyboardNever() throws Exception {
        connect();
        AccessibilityWindowInfo reader = window(1, AccessibilityWindowInfo.TYPE_APPLICATION, "com.example.reader", new Rect(0, 0, W, H));
        AccessibilityWindowInfo chrome = window(2, AccessibilityWindowInfo.TYPE_APPLICATION, "com.android.chrome", new Rect(0, 0, W, H));
        AccessibilityWindowInfo keyboard = window(3, AccessibilityWindowInfo.TYPE_INPUT_METHOD, "com.google.android.inputmethod.latin", new Rect(0, 300, W, H));
        // Only the reader's window exists, so its event puts the reader in front.
        shadowOf(service).setWindows(Collections.singletonList(reader));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.reader"));
        assertEquals("com.example.reader", service.frontPackage);

        shadowOf(service).setWindows(Arrays.asList(reader, chrome));
        // The reader's window is still listed when the browser's event arrives, so the front app
        // does not change yet.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.android.chrome"));
        assertEquals("the reader still shows", "com.example.reader", service.frontPackage);
        shadowOf(service).setWindows(Arrays.asList(chrome, keyboard));
        // With the reader's window gone, the retry 250 ms later takes the browser; the keyboard
        // window is never taken as the front app.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertEquals("taken on the retry 250 ms later", "com.android.chrome", service.frontPackage);

        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.google.android.inputmethod.latin"));
        assertEquals("com.android.chrome", service.frontPackage);
        // The keyboard's event keeps the browser in front, and the keyboard's bounds become the
        // only hidden area.
        assertEquals("the keyboard is an area over the app", Collections.singletonList(new Rect(0, 300, W, H)), service.hiddenRects);
    }

    @Test
    public void faceTestPagePictureGetsABox() throws Exception {
        prefs.edit().putBoolean("face_blur_on", true).commit();
        // The face test page's own checkerboard, in its red and blue, at the same place and size
        // as the card in chromeShowsWomansCard.
        PictureShadow.screen = draw(40, 100, canvas -> ScreenFilterTestActivity.drawCheckerboard(
                canvas, 0, 0, 160, ScreenFilterTestActivity.colorRed, ScreenFilterTestActivity.colorBlue));
        connect();
        Intent page = new Intent(app, ScreenFilterTestActivity.class).putExtra("mode", "face");
        Robolectric.buildActivity(ScreenFilterTestActivity.class, page).setup();
        AccessibilityEvent event = event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, app.getPackageName());
        // The event names this app's package and the test page's class, replacing the browser
        // class that event() set.
        event.setClassName(ScreenFilterTestActivity.class.getName());

        showInFront(event);

        assertEquals(1, service.trackedBoxes.size());
        RectF box = service.trackedBoxes.get(0).rawBox;
        // The same 6 px inset as in the card test.
        assertTrue("box " + box, box.contains(new RectF(46, 106, 194, 254)));
    }
}
