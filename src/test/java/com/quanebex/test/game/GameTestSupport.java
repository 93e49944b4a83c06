package com.quanebex.test.game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts AppActivity as Android does and reads the events the game is sent. */
public abstract class GameTestSupport {
    private static final Pattern EVENT = Pattern.compile("JSBridge\\.callByNative\\('java-(\\w+)', '(.*)'\\)");

    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void startApp() {
        ShadowLog.clear();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        idleMain();
    }

    protected static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the game thread has run everything queued so far. */
    protected static void drainGameThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        CocosHelper.runOnGameThread(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** The events the game has been sent so far, in order, as [name, json]. */
    protected static List<Object[]> events() throws Exception {
        drainGameThread();
        List<Object[]> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CocosJavascriptJavaBridge.TAG)) {
            Matcher m = EVENT.matcher(item.msg);
            assertTrue(item.msg, m.matches());
            String json = m.group(2).replace("\\'", "'").replace("\\\\", "\\");
            events.add(new Object[] {m.group(1), new JSONObject(json)});
        }
        return events;
    }

    /** The JSON of each event of that name, in order. */
    protected static List<JSONObject> events(String name) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (Object[] event : events()) {
            if (event[0].equals(name)) found.add((JSONObject) event[1]);
        }
        return found;
    }

    /** Waits, up to ten seconds, until an event of that name has come, and returns them all. */
    protected static List<JSONObject> awaitEvent(String name) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        List<JSONObject> found = events(name);
        while (found.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            found = events(name);
        }
        return found;
    }
}
