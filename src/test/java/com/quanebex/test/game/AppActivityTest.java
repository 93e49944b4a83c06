/*
 * Checks AppActivity's splash overlay, keyboard reporting and image placement under Robolectric,
 * on an activity that GameTestSupport starts fresh for each test. The splash is found as the
 * window child with a ColorDrawable background. Its images are checked against
 * AppActivity.calculateImageMargin itself, so these tests prove which ratios and offset were
 * chosen. Rotation goes through a configuration change that must keep the same activity. Keyboard
 * moves are made by pushing new insets into the window's insets controller.
 */
package com.quanebex.test.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cocos.mcp.test.game.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest extends GameTestSupport {
    // The placeholder PNGs' pixel sizes.
    private static final int SPLASH_W = 200, SPLASH_H = 100, SPLASH1_W = 160, SPLASH1_H = 20;

    private ViewGroup decor() {
        return (ViewGroup) activity.getWindow().getDecorView();
    }

    /** The splash frame on the window, or null; fails when there is more than one. */
    private FrameLayout splash() {
        List<View> splashes = new ArrayList<>();
        for (int i = 0; i < decor().getChildCount(); i++) {
            View child = decor().getChildAt(i);
            // Any child whose background is a ColorDrawable counts, so the splash is recognised by
            // its black fill rather than by a reference to it.
            if (child.getBackground() instanceof ColorDrawable) splashes.add(child);
        }
        assertTrue("one splash at a time", splashes.size() <= 1);
        return splashes.isEmpty() ? null : (FrameLayout) splashes.get(0);
    }

    private static void assertImage(View image, int resId, int[] expected) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) image.getLayoutParams();
        assertEquals(resId, shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId());
        // calculateImageMargin's array reads in this order: width, height, left margin, top
        // margin.
        assertArrayEquals(expected, new int[] {lp.width, lp.height, lp.leftMargin, lp.topMargin});
    }

    /** Checks the splash's two images against the ratio and offsetY it was given. */
    private void assertSplash(float minRatio, float maxRatio, int offsetY) {
        FrameLayout frame = splash();
        int w = frame.getWidth(), h = frame.getHeight();
        assertEquals(decor().getWidth(), w);
        assertEquals(decor().getHeight(), h);
        assertEquals(Color.BLACK, ((ColorDrawable) frame.getBackground()).getColor());
        assertEquals(2, frame.getChildCount());
        assertImage(frame.getChildAt(0), R.drawable.splash,
                AppActivity.calculateImageMargin(w, h, SPLASH_W, SPLASH_H, minRatio, maxRatio, offsetY));
        // The second image always uses ratios 0.05 above the first's and its own offsetY of -8,
        // whatever the caller gave.
        assertImage(frame.getChildAt(1), R.drawable.splash1,
                AppActivity.calculateImageMargin(w, h, SPLASH1_W, SPLASH1_H, minRatio + 0.05f, maxRatio + 0.05f, -8));
    }

    private void rotate(String orientation) {
        // The "+" adds the orientation to the current qualifiers instead of replacing them.
        RuntimeEnvironment.setQualifiers("+" + orientation);
        controller.configurationChange();
        idleMain();
        // Fails if the change recreated the activity instead of passing it to the running one.
        assertSame("the activity handles the change itself", activity, controller.get());
    }

    @Test
    public void startShowsTheDefaultSplashOverTheWindow() {
        assertSame(activity, AppActivity.getInstance());
        // With no layout from the game, portrait uses 0.63 for both ratios and offsetY 3.
        assertSplash(0.63f, 0.63f, 3);
        // 320 px wide in portrait: the splash is 0.63 of it.
        assertEquals((int) (320 * 0.63f), splash().getChildAt(0).getLayoutParams().width);
    }

    @Test
    public void rotationReLaysAShowingSplashOnly() {
        rotate("land");
        // The window that is 320 wide and 470 high in portrait becomes 470 wide in landscape,
        // where the default ratio drops to 0.33.
        assertEquals(470, splash().getWidth());
        assertSplash(0.33f, 0.33f, 3);
        rotate("port");
        assertSplash(0.63f, 0.63f, 3);

        JsbBridge.closeSplash();
        idleMain();
        assertNull(splash());
        rotate("land");
        assertNull(splash());
    }

    @Test
    public void showSplashFromTheGameTakesTheCallersLayout() throws Exception {
        showSplashFromGame("{\"min_width_ratio\":0.5,\"max_width_ratio\":0.55,\"offsetY\":-2}");
        assertSplash(0.5f, 0.55f, -2);
        // Missing keys fall back to 0.7, 0.9 and 0.
        showSplashFromGame("{\"max_width_ratio\":0.8}");
        assertSplash(0.7f, 0.8f, 0);
        showSplashFromGame("{}");
        assertSplash(0.7f, 0.9f, 0);
        rotate("land");
        // An empty string is not read as empty JSON: it gives the orientation's default, here
        // landscape's 0.33, where "{}" gave the 0.7, 0.9 and 0 fallbacks.
        showSplashFromGame("");
        assertSplash(0.33f, 0.33f, 3);
    }

    private void showSplashFromGame(String json) throws Exception {
        // The call is made from the game thread as the game would make it; drainGameThread waits
        // for it, and idleMain then runs what is queued on the main looper.
        com.cocos.lib.CocosHelper.runOnGameThread(() -> JsbBridge.showSplash(json));
        drainGameThread();
        idleMain();
    }

    @Test
    public void closeSplashRemovesItAndIsHarmlessWithoutOne() {
        JsbBridge.closeSplash();
        idleMain();
        assertNull(splash());
        int children = decor().getChildCount();
        JsbBridge.closeSplash();
        idleMain();
        assertEquals(children, decor().getChildCount());
    }

    /** Changes the window's insets as the system does when the keyboard or navigation bar moves. */
    private void setInsets(int ime, int navigation) {
        ViewRootImpl root = decor().getViewRootImpl();
        // The copy keeps the window's other inset sources, so only the two set below change.
        InsetsState state = new InsetsState(root.getInsetsController().getState(), true);
        int w = decor().getWidth(), h = decor().getHeight();
        state.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime())
                .setFrame(0, h - ime, w, h).setVisible(ime > 0);
        state.getOrCreateSource(InsetsSource.createId(null, 0, WindowInsets.Type.navigationBars()),
                WindowInsets.Type.navigationBars()).setFrame(0, h - navigation, w, h).setVisible(true);
        root.getInsetsController().onStateChanged(state);
        idleMain();
    }

    @Test
    public void keyboardHeightGoesToTheGame() throws Exception {
        setInsets(300, 0);
        assertEquals(300, JsbBridge.getKeyboardH());
        setInsets(180, 0);
        // Closing to zero updates getKeyboardH but sends no showKeyboard event, so only 300 and
        // 180 appear in the list below.
        setInsets(0, 0);
        assertEquals(0, JsbBridge.getKeyboardH());
        List<String> sent = new ArrayList<>();
        for (Object event : events("showKeyboard")) sent.add(event.toString());
        assertEquals(List.of("{\"keyboardHeight\":300}", "{\"keyboardHeight\":180}"), sent);

        // With the keyboard closed, the game and the activity both report the full portrait height
        // of 470.
        assertEquals(470, JsbBridge.getViewH());
        assertEquals(470, activity.getViewH());
    }

    @Test
    public void keyboardHeightObserverReportsWhileStarted() {
        List<String> seen = new ArrayList<>();
        AppActivity.KeyboardHeightObserver observer = new AppActivity.KeyboardHeightObserver(decor(),
                (visible, occupied, keyboard) -> seen.add(visible + " " + occupied + " " + keyboard));
        observer.start();
        // A second start must be harmless; the first report it makes when the looper idles is then
        // cleared.
        observer.start();
        idleMain();
        seen.clear();

        setInsets(300, 120);
        setInsets(100, 120);
        setInsets(0, 120);
        // With a 120 navigation bar, the keyboard height is what the IME covers beyond it: 300 −
        // 120 = 180, 100 < 120 gives 0 rather than a negative, and a hidden IME gives false 0 0.
        assertEquals(List.of("true 300 180", "true 100 0", "false 0 0"), seen);

        observer.stop();
        // Stopping twice is allowed, and after stop no inset change is reported.
        observer.stop();
        setInsets(500, 0);
        assertEquals(3, seen.size());
    }

    /**
     * In the first case 1080 × 0.63 = 680.4 gives width 680, 680 × 300 / 540 ≈ 377.8 gives height
     * 378, and (1080 − 680) / 2 = 200 centres it; in the second, a 1000 px image is wider than 0.8
     * of the 1000 px window, so it becomes 800 by 400 with left margin 100.
     */
    @Test
    public void calculateImageMarginPlacesTheImage() {
        // The example its comment gives.
        assertArrayEquals(new int[] {680, 378, 200, 540},
                AppActivity.calculateImageMargin(1080, 1920, 540, 300, 0.63f, 0.63f, 3));
        // Too wide an image is scaled down to the max ratio; a negative offsetY moves it down.
        assertArrayEquals(new int[] {800, 400, 100, 960},
                AppActivity.calculateImageMargin(1000, 2000, 1000, 500, 0.5f, 0.8f, -2));
    }
}
