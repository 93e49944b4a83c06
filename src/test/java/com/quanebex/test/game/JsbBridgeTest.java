/*
 * Calls JsbBridge's static entry points against a loopback HTTP server, the activity's files
 * directory and Robolectric's shadows of the clipboard, content resolver, settings, vibrator and
 * started activities. Download results are read back as the game events that GameTestSupport
 * parses from the log. awaitDownloads first joins the download threads, then drains the game
 * thread. The server answers each path with the file of that name under files/served, which serve
 * writes first, and answers any other path with 404.
 */
package com.quanebex.test.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;

import com.cocos.lib.CocosHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JsbBridgeTest extends GameTestSupport {
    private HttpServer server;
    private String base;
    private File files;

    @Before
    public void startServer() throws Exception {
        files = activity.getFilesDir();
        // Port 0 lets the system pick a free loopback port; base reads the chosen one back once
        // the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File served = new File(files, "served" + exchange.getRequestURI().getPath());
            byte[] body = served.isFile() ? Files.readAllBytes(served.toPath()) : new byte[0];
            // A length of -1 tells HttpServer to send no body, which both a 404 and an empty file
            // get.
            exchange.sendResponseHeaders(served.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private byte[] serve(String name, byte[] body) throws Exception {
        // The name may hold slashes; mkdirs creates the folders they need.
        File file = new File(files, "served/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        return body;
    }

    private static byte[] randomBytes(int size, long seed) {
        byte[] bytes = new byte[size];
        // The same seed always gives the same bytes, so a size used as its own seed makes each
        // body repeatable.
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    private static String closedPortUrl() throws Exception {
        // The socket closes as the method returns, so the URL names a loopback port that nothing
        // is listening on afterwards, unless the system hands that port out again.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/gone.zip";
        }
    }

    /** Waits for every download thread to end, then for the game thread. */
    private static void awaitDownloads() throws Exception {
        // Only threads alive at this moment are joined, for up to ten seconds each; a download
        // thread that has already finished is simply absent.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("CocosDownloadThread")) thread.join(10_000);
        }
        // Drained after the threads end, so anything the downloads queued on the game thread has
        // run before events are read.
        drainGameThread();
    }

    @Test
    public void downloadSavesTheBodyAndReportsProgress() throws Exception {
        // One large and one small body, each seeded by its size.
        for (int size : new int[] {300_000, 1234}) {
            byte[] body = serve("f" + size + ".bin", randomBytes(size, size));
            String url = base + "/f" + size + ".bin";
            File saved = new File(files, "dl/" + size + "/f.bin");
            ShadowLog.clear();
            JsbBridge.download(url, saved.getPath(), "progress" + size);
            awaitDownloads();

            assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
            List<JSONObject> progress = events("progress" + size);
            long last = -1;
            for (JSONObject event : progress) {
                assertEquals(0, event.getInt("type"));
                assertEquals(size, event.getLong("total"));
                assertEquals(url, event.getString("url"));
                // percent never goes down from one event to the next.
                assertTrue(event.getLong("percent") >= last);
                last = event.getLong("percent");
            }
            assertTrue(progress.size() >= 2);
            // The last percent equals the size in bytes, so percent carries the byte count
            // received, not a share of 100.
            assertEquals(size, last);
        }
    }

    @Test
    public void failedDownloadsSendAFailureEvent() throws Exception {
        // A 404 and a refused connection must each end in exactly one event, with success false
        // and the URL that was asked for.
        for (String url : new String[] {base + "/missing.bin", closedPortUrl()}) {
            ShadowLog.clear();
            JsbBridge.download(url, new File(files, "a.bin").getPath(), "progress");
            awaitDownloads();
            List<JSONObject> progress = events("progress");
            assertEquals(1, progress.size());
            assertFalse(progress.get(0).getBoolean("success"));
            assertEquals(url, progress.get(0).getString("url"));
        }
    }

    @Test
    public void downloadAndUnzipUnpacksInsideTheTargetOnly() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // The entries are a file, a folder entry, a file inside that folder, and one whose
            // "../" would climb out of the target.
            String[][] entries = {{"a.txt", "alpha"}, {"dir/", null}, {"dir/b.txt", "beta"}, {"../evil.txt", "x"}};
            for (String[] entry : entries) {
                out.putNextEntry(new ZipEntry(entry[0]));
                if (entry[1] != null) out.write(entry[1].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        serve("pack.zip", zip.toByteArray());
        String url = base + "/pack.zip";
        File zipFile = new File(files, "zips/pack.zip");
        File target = new File(files, "out/pack");

        JsbBridge.downloadAndUnzip(url, zipFile.getPath(), target.getPath());
        JSONObject end = awaitEvent("unZipEnd").get(0);
        // JSONObject's toString escapes each "/" as "\/", hence the replace on the expected URL.
        assertEquals("{\"success\":true,\"msg\":\"ok\",\"url\":\"" + url.replace("/", "\\/") + "\"}", end.toString());

        List<Object[]> events = events();
        assertEquals("unZipEnd", events.get(events.size() - 1)[0]);
        List<JSONObject> download = events("downZip");
        JSONObject downloaded = download.get(download.size() - 1);
        assertEquals(zip.size(), downloaded.getLong("percent"));
        assertEquals(zip.size(), downloaded.getLong("total"));
        List<JSONObject> unzipped = events("unZip");
        String[] names = {"a.txt", "dir/", "dir/b.txt"};
        // Only the three entries inside the target get an unZip event; the climbing entry gets
        // none, yet total still counts all 4 entries.
        assertEquals(names.length, unzipped.size());
        for (int i = 0; i < names.length; i++) {
            JSONObject event = unzipped.get(i);
            assertEquals(1, event.getInt("type"));
            // percent counts the entries done, 1 to 3, not a share of 100.
            assertEquals(i + 1, event.getInt("percent"));
            assertEquals(4, event.getInt("total"));
            assertEquals(zipFile.getPath(), event.getString("zipUrl"));
            assertEquals(names[i], event.getString("fileUrl"));
        }
        assertEquals("alpha", new String(Files.readAllBytes(new File(target, "a.txt").toPath()), "UTF-8"));
        assertEquals("beta", new String(Files.readAllBytes(new File(target, "dir/b.txt").toPath()), "UTF-8"));
        // Nothing named evil.txt appears beside the target, where "../evil.txt" would have led.
        assertFalse(new File(target.getParentFile(), "evil.txt").exists());
    }

    @Test
    public void downloadAndUnzipReportsAFailedDownload() throws Exception {
        for (String url : new String[] {base + "/missing.zip", closedPortUrl()}) {
            ShadowLog.clear();
            JsbBridge.downloadAndUnzip(url, new File(files, "z.zip").getPath(), new File(files, "z").getPath());
            JSONObject end = awaitEvent("unZipEnd").get(0);
            assertFalse(end.getBoolean("success"));
            assertEquals("download failed", end.getString("msg"));
            assertEquals(url, end.getString("url"));
            assertTrue(events("unZip").isEmpty());
        }
    }

    @Test
    public void downloadAndUnzipReportsACorruptArchive() throws Exception {
        serve("bad.zip", "not a zip".getBytes("UTF-8"));
        // The body downloads but is not an archive, which ends in "unzip failed".
        JsbBridge.downloadAndUnzip(base + "/bad.zip", new File(files, "bad.zip").getPath(), new File(files, "bad").getPath());
        JSONObject end = awaitEvent("unZipEnd").get(0);
        assertFalse(end.getBoolean("success"));
        assertEquals("unzip failed", end.getString("msg"));
    }

    @Test
    public void downloadAndUnzipLeavesTheGameThreadFree() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write(1);
        }
        serve("free.zip", zip.toByteArray());
        CountDownLatch release = new CountDownLatch(1);
        // This task holds the single game thread for up to 20 seconds, so nothing else queued
        // there can run until release counts down.
        CocosHelper.runOnGameThread(() -> {
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        File unpacked = new File(files, "free/a.txt");
        JsbBridge.downloadAndUnzip(base + "/free.zip", new File(files, "free.zip").getPath(), unpacked.getParent());
        // Waits up to about five seconds, 250 × 20 ms, for the file to appear while the game
        // thread is still held.
        for (int i = 0; i < 250 && !unpacked.exists(); i++) Thread.sleep(20);
        boolean unpackedWhileBusy = unpacked.exists();
        // Released before the assert, so a failure still frees the game thread for later tests.
        release.countDown();
        assertTrue(unpackedWhileBusy);
        assertTrue(awaitEvent("unZipEnd").get(0).getBoolean("success"));
    }

    @Test
    public void clearZipDeletesTheFile() throws Exception {
        File zip = new File(files, "old.zip");
        Files.write(zip.toPath(), new byte[] {1, 2});
        assertTrue(JsbBridge.clearZip(zip.getPath()));
        assertFalse(zip.exists());
        // Once the file is gone, clearZip answers false.
        assertFalse(JsbBridge.clearZip(zip.getPath()));
    }

    @Test
    public void getAndridAnswersTheDevicesId() {
        // Two different ids show that the value is read from the secure settings, not fixed.
        for (String id : new String[] {"9774d56d682e549c", "0123456789abcdef"}) {
            Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, id);
            assertEquals(id, JsbBridge.getAndrid());
        }
    }

    @Test
    public void toBrowserUrlOpensTheUrl() throws Exception {
        for (String url : new String[] {"https://example.com/a?b=1", "http://example.org/"}) {
            JsbBridge.toBrowserUrl(url);
            // Drained first, in case the browser is opened from work queued on the game thread.
            drainGameThread();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse(url), intent.getData());
        }
    }

    @Test
    public void clipboardTextGoesBothWays() {
        // With nothing copied, the clipboard reads as an empty string, not null.
        assertEquals("", JsbBridge.getClipboardText());
        // Non-ASCII text and single quotes survive the round trip unchanged.
        for (String text : new String[] {"invite-42", "多语言 'quoted'"}) {
            JsbBridge.copyText(text);
            assertEquals(text, JsbBridge.getClipboardText());
        }
    }

    @Test
    public void refreshPhotoCopiesThePngIntoThePictures() throws Exception {
        ContentResolver resolver = activity.getContentResolver();
        // Each pair is the name passed and the display name expected: ".png" is appended to a bare
        // name, while a name already ending in ".PNG" is kept, case and all.
        String[][] cases = {{"shot", "shot.png"}, {"Keep.PNG", "Keep.PNG"}};
        for (int i = 0; i < cases.length; i++) {
            // The sizes differ by case, so each copy's bytes are its own.
            byte[] png = randomBytes(20_000 + i, i);
            File source = new File(files, "src" + i + ".png");
            Files.write(source.toPath(), png);

            JsbBridge.refreshPhoto(source.getPath(), cases[i][0]);

            // get(i) assumes exactly one insert for each earlier case.
            ContentValues inserted = shadowOf(resolver).getInsertStatements().get(i).getContentValues();
            // The row is inserted as pending, and the query below finds it at 0, so the flag is
            // cleared by the time refreshPhoto returns.
            assertEquals(1, (int) inserted.getAsInteger(MediaStore.Images.Media.IS_PENDING));
            String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.Images.Media.RELATIVE_PATH, MediaStore.Images.Media.IS_PENDING};
            try (Cursor row = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                    MediaStore.Images.Media.DISPLAY_NAME + "=?", new String[] {cases[i][1]}, null)) {
                assertTrue(row.moveToFirst());
                assertEquals("image/png", row.getString(1));
                assertTrue(row.getString(2).startsWith(Environment.DIRECTORY_PICTURES));
                assertEquals(0, row.getInt(3));
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0));
                try (InputStream in = resolver.openInputStream(uri)) {
                    assertArrayEquals(png, in.readAllBytes());
                }
            }
        }

        // A missing source inserts nothing; the test reads index 2 under RefreshPhoto, so it
        // expects two earlier entries there, and this third one names the missing file.
        JsbBridge.refreshPhoto(new File(files, "none.png").getPath(), "none");
        assertEquals(2, shadowOf(resolver).getInsertStatements().size());
        assertTrue(ShadowLog.getLogsForTag("RefreshPhoto").get(2).msg.contains("none.png"));
    }

    @Test
    public void installApkOpensTheInstaller() throws Exception {
        for (String name : new String[] {"update.apk", "apks/v2/game.apk"}) {
            File apk = new File(files, name);
            apk.getParentFile().mkdirs();
            Files.write(apk.toPath(), new byte[] {0x50, 0x4b});
            JsbBridge.installApk(apk.getPath());
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            // The URI comes from a FileProvider whose "files" root maps to the files directory, so
            // nested folders keep their path after it.
            assertEquals("content://cocos.mcp.test.game.fileprovider/files/" + name, intent.getData().toString());
            assertEquals("application/vnd.android.package-archive", intent.getType());
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
            // Only these two flags are required; others may also be set.
            assertEquals(flags, intent.getFlags() & flags);
        }
    }

    @Test
    public void installApkIgnoresAMissingFileOrAFolder() {
        JsbBridge.installApk(new File(files, "nothing.apk").getPath());
        JsbBridge.installApk(files.getPath());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // One log entry under InstallApk for each rejected path.
        assertEquals(2, ShadowLog.getLogsForTag("InstallApk").size());
    }

    @Test
    public void vibrateRunsOneShot() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        for (int millis : new int[] {250, 40}) {
            JsbBridge.vibrate(millis, 200);
            // The shadow records only the duration, so only the first argument is checked.
            assertEquals(millis, shadowOf(vibrator).getMilliseconds());
        }
    }
}
