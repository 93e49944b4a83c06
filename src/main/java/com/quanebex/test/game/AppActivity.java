/*
 * Hosts the Cocos game screen and forwards each lifecycle, activity-result, intent, back and
 * memory callback to SDKWrapper, and activity results also to the Google and Facebook login
 * managers. On create it initialises those helpers and JsbBridge, publishes itself through the
 * static instance, reports IME keyboard height to JsbBridge from a decor-view insets listener, and
 * shows a splash. The splash is a black full-window layer holding two images; showSplash builds it
 * and closeSplash removes it, each inside a runnable posted to the UI thread of SDKWrapper's
 * activity. The static isLand and splashView fields are shared by these methods and
 * onConfigurationChanged, which rebuilds a showing splash for the new orientation.
 */
package com.quanebex.test.game;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import cocos.mcp.test.game.R;

import com.cocos.lib.CocosActivity;
import com.cocos.service.SDKWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends CocosActivity {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the activity being
     * destroyed, so a newer activity's reference is not wiped.
     */
    private static AppActivity instance;

    public static AppActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**
         * init third party sdk
         */
        SDKWrapper.shared().init(this);
        GoogleLoginManager.init(this);
        FacebookLoginManager.init(this);
        JsbBridge.init(this);

        // Assigned after the SDK and manager init calls, so getInstance still returns the previous
        // value while they run.
        instance = this;
        decorView = getWindow().getDecorView();
        // Report the keyboard height to the game whenever the window insets change
        decorView.setOnApplyWindowInsetsListener((v, insets) -> {
            int keyboardHeight = getKeyboardHeight();
            // A zero height is not sent, so hiding the keyboard sends nothing through this
            // listener.
            if (keyboardHeight>0){
                JsbBridge.showKeyboard(keyboardHeight);
            }
            return insets;
        });

        // Orientations other than landscape or portrait leave the static isLand at its earlier
        // value.
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLand = true;
        }else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            isLand = false;
        }
        // The empty string selects the built-in ratio settings, and isRotate false builds a splash
        // even when none is showing.
        showSplash("",false);
    }

    private KeyboardHeightObserver keyboardObserver;

    private View decorView;
    /**
     * Returns the bottom IME inset of the decor view's root insets in pixels, or 0 when there are
     * no root insets or no keyboard; decorView is only set in onCreate, so this must not run
     * earlier.
     */
    public int getKeyboardHeight() {
        Rect r = new Rect();
        decorView.getWindowVisibleDisplayFrame(r);
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decorView);
        int keyboardHeight = 0;
        if (insets != null) {
            Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
            keyboardHeight = imeInsets.bottom;
        }
        return keyboardHeight;
    }
    public int getViewH() {
       return  decorView.getHeight();
    }
    /**
     * Chooses the splash width: portrait adds 0.3 to the default width ratios.
     */
    private static boolean isLand = false;
    /**
     * The splash root currently attached to the decor view, or null when none is shown; it is
     * written only inside UI-thread runnables.
     */
    private static View splashView;
    /**
     * On rotation the splash is rebuilt only if one is showing, so a dismissed splash never comes
     * back. closeSplash queues the removal, or runs it at once on the UI thread, before the build
     * below. That lets the splashView check on the UI thread see the old view gone.
     */
    public static void showSplash(final String jsonStr,final boolean isRotate) {
        if (isRotate) {
            if (splashView == null) {
                return;
            }
        }
        closeSplash(false);
        // The splash goes on SDKWrapper's current activity, not on the instance field.
        Activity currentActivity = SDKWrapper.shared().getActivity();
        currentActivity.runOnUiThread(()->{
            if (splashView != null) return;
                // With the default settings min and max are equal, so the width ratio is pinned:
                // 0.33 in landscape, 0.63 in portrait.
                float offset = isLand ? 0.0f: 0.3f;
                JSONObject jsonObj;
                int   yoffset = 0;
                if("".equals(jsonStr)){
                    try {
                        jsonObj = new JSONObject().put("min_width_ratio",0.33 + offset).put("max_width_ratio",0.33+offset).put("offsetY",3 + yoffset);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }else {
                    try {
                        // Keys missing from the caller's JSON fall back to 0.7, 0.9 and 0 when
                        // read below; malformed JSON throws a RuntimeException on the UI thread.
                        jsonObj = new JSONObject(jsonStr);
                    } catch (JSONException e) {
                        throw  new RuntimeException(e);
                    }
                }


                BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only decoding fills outWidth and outHeight without allocating the
                // bitmaps; these sizes drive the scaling below.
                options.inJustDecodeBounds = true;
                BitmapFactory.Options options1 = new BitmapFactory.Options();
                options1.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(currentActivity.getResources(), R.drawable.splash, options);
                BitmapFactory.decodeResource(currentActivity.getResources(), R.drawable.splash1,options1);

                FrameLayout frameLayout = new FrameLayout(currentActivity);
                frameLayout.setBackgroundColor(Color.parseColor("#000000"));

                ImageView imageView = new ImageView(currentActivity);
                imageView.setImageResource(R.drawable.splash);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                ImageView imageView1 = new ImageView(currentActivity);
                imageView1.setImageResource(R.drawable.splash1);
                imageView1.setScaleType(ImageView.ScaleType.FIT_CENTER);

                // This local shadows the field and is the decor view of SDKWrapper's activity.
                ViewGroup decorView = (ViewGroup) currentActivity.getWindow().getDecorView();
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                decorView.addView(frameLayout, layoutParams);

                // Set right after attaching, so a later showSplash on the UI thread returns early
                // at its splashView check.
                splashView = frameLayout;
                // Deferred with post so the frame's width and height are read after it is laid
                // out, rather than 0 straight after addView.
                frameLayout.post(() -> {
                    int screenWidth = frameLayout.getWidth();
                    int screenHeight = frameLayout.getHeight();

                    int imageWidth = options.outWidth;
                    int imageHeight = options.outHeight;

                    int imageWidth1 = options1.outWidth;
                    int imageHeight1 = options1.outHeight;
                    float minWidthRatio = (float) jsonObj.optDouble("min_width_ratio",0.7);
                    float maxWidthRatio = (float) jsonObj.optDouble("max_width_ratio",0.9);
                    int  offsetY = jsonObj.optInt("offsetY",0);

                    int[] result = calculateImageMargin(screenWidth, screenHeight, imageWidth, imageHeight, minWidthRatio,maxWidthRatio,offsetY);

                    // The second image is 0.05 wider in ratio and uses offsetY -8, which moves it
                    // down by eight steps of its own vertical margin.
                    int[] result1 = calculateImageMargin(screenWidth, screenHeight, imageWidth1, imageHeight1, minWidthRatio+0.05f,maxWidthRatio+0.05f,-8);

                    FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(result[0], result[1]);
                    FrameLayout.LayoutParams imageParams1 = new FrameLayout.LayoutParams(result1[0], result1[1]);
                    imageParams.leftMargin =  result[2];
                    imageParams.topMargin =  result[3];
                    imageParams1.leftMargin =  result1[2];
                    imageParams1.topMargin =  result1[3];
                    imageView.setLayoutParams(imageParams);
                    imageView1.setLayoutParams(imageParams1);
                    frameLayout.addView(imageView);
                    frameLayout.addView(imageView1);
                });

        });

    }

    /**
     * Scales the image to a clamped share of the screen width, keeping its aspect ratio, centres
     * it and shifts it vertically by offsetY tenths of the top margin. Example: screen 1000x2000,
     * image 500x200, min 0.6, max 0.9: 0.5 is raised to 0.6, width 600, scale 1.2, height 240,
     * left 200, marginTop 880, step 88, offsetY 3 gives top 880-264=616.
     */
    public static int[] calculateImageMargin(int screenWidth, int screenHeight, int imageWidth, int imageHeight, float minWidthRatio, float maxWidthRatio,int offsetY) {
        int[] result = new int[4]; // {width, height, left, top}

        // 将图片宽度占屏幕宽度的比例限制在 minWidthRatio 到 maxWidthRatio 之间
        float widthRatio = Math.max(Math.min((float) imageWidth / screenWidth, maxWidthRatio), minWidthRatio);
        // 计算图片在屏幕显示的宽度和高度
        float newWidth = screenWidth * widthRatio;
        float scaleFactor = newWidth / imageWidth;

        Log.d("宽度"," "+imageWidth +" "+ screenWidth+" "+ scaleFactor);

        // Casts truncate, so a fractional pixel is dropped.
        int scaledWidth = (int) (imageWidth * scaleFactor);
        int scaledHeight = (int) (imageHeight * scaleFactor);

        result[0] = scaledWidth;

        int marginLeft = (screenWidth - scaledWidth) / 2;

        result[1] = scaledHeight;

        int marginTop = (screenHeight - scaledHeight) / 2;

        // Positive offsetY raises the image and negative lowers it; marginTop goes negative when
        // the scaled image is taller than the screen.
        int step = (int) (marginTop * .1f);

        result[2] = marginLeft;

        result[3] = marginTop - step*offsetY;


        return result;
    }

    /**
     * Posts the removal to the UI thread; when that is already the calling thread, the removal
     * runs at once.
     */
    public static void closeSplash(boolean isManual) {
        Activity currentActivity = SDKWrapper.shared().getActivity();
        currentActivity.runOnUiThread(() -> {
            // With nothing shown the runnable does nothing, so repeated calls have no effect.
            if(splashView != null){
                ViewGroup parentView = (ViewGroup) splashView.getParent();
                if (parentView != null) {
                    parentView.removeView(splashView);
                }
                // Cleared even if the view had no parent, so a rotation no longer rebuilds it and
                // the next showSplash(…, false) builds a fresh one.
                splashView = null;
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKWrapper.shared().onResume();
        // The observer is started only when one exists; onPause stops it before super.onPause.
        if (keyboardObserver != null) {
            keyboardObserver.start();
        }
    }

    @Override
    protected void onPause() {
        if (keyboardObserver != null) {
            keyboardObserver.stop();
        }
        super.onPause();
        SDKWrapper.shared().onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) instance = null;
        // SDKWrapper teardown runs only when this activity is the root of its task.
        if (!isTaskRoot()) {
            return;
        }
        SDKWrapper.shared().onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKWrapper.shared().onActivityResult(requestCode, resultCode, data);
        // Both login managers receive every result and each checks the request code itself.
        GoogleLoginManager.onActivityResult(requestCode, resultCode, data);
        FacebookLoginManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKWrapper.shared().onNewIntent(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKWrapper.shared().onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKWrapper.shared().onStop();
    }

    @Override
    public void onBackPressed() {
        SDKWrapper.shared().onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        SDKWrapper.shared().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLand = true;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isLand = false;
        }
        // Rebuilds a showing splash so its sizes and width ratios match the new orientation; with
        // no splash showing this returns at once.
        showSplash("",true);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        SDKWrapper.shared().onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SDKWrapper.shared().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        SDKWrapper.shared().onStart();
        super.onStart();
    }


    @Override
    public void onLowMemory() {
        SDKWrapper.shared().onLowMemory();
        super.onLowMemory();
    }


    public interface KeyboardHeightListener {
        void onKeyboardChanged(boolean visible, int occupiedHeight, int keyboardHeight);
    }

    /**
     * Reports IME visibility and height through the listener from start until stop, using an
     * insets listener on rootView that it installs and removes.
     */
    public static final class KeyboardHeightObserver {
        private final View rootView;
        private final KeyboardHeightListener listener;
        private final Runnable requestInsets;
        private boolean started;

        public KeyboardHeightObserver(View rootView, KeyboardHeightListener listener) {
            this.rootView = rootView;
            this.listener = listener;
            // Checks started so a request posted before stop does nothing when it later runs.
            this.requestInsets = () -> {
                if (started) {
                    ViewCompat.requestApplyInsets(this.rootView);
                }
            };
        }

        public void start() {
            if (started) return;
            started = true;
            // This replaces any insets listener already set on rootView; stop clears it to null
            // rather than restoring the earlier one.
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {
                boolean visible = insets.isVisible(WindowInsetsCompat.Type.ime());
                Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
                Insets navigation = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

                int occupied = visible ? ime.bottom : 0;
                // Example: IME bottom 900 and navigation bottom 120 give occupied 900 and keyboard
                // 780; a hidden IME gives 0 for both.
                int keyboard = visible ? Math.max(0, ime.bottom - navigation.bottom) : 0;
                listener.onKeyboardChanged(visible, occupied, keyboard);
                return insets;
            });
            // Insets are requested at once when attached, otherwise after the view's queue runs,
            // so the listener gets an initial callback.
            if (ViewCompat.isAttachedToWindow(rootView)) {
                requestInsets.run();
            } else {
                rootView.post(requestInsets);
            }
        }

        public void stop() {
            if (!started) return;
            started = false;
            // Drops a request still queued from start.
            rootView.removeCallbacks(requestInsets);
            ViewCompat.setOnApplyWindowInsetsListener(rootView, null);
        }
    }

}
