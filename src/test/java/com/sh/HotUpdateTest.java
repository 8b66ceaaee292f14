/*
 * Robolectric tests that drive the app's handling of game messages through the stub engine's
 * callFromGame, then check the game directory, the config, the version state, toasts and the
 * messages sent back to the game. Before each test a loopback HTTP server starts serving files
 * from a temporary folder, the app is launched and logged in as u1, and zipServer is pointed at
 * that server. A test therefore lays out version lists and zips under www first, then sends a
 * request. Because downloads run off the test thread, it then polls with waitFor until a reply
 * reaches the game. The served list records every requested file, so tests can prove that a zip
 * was or was not fetched.
 */
package com.sh;

import static com.norretia.mobile.sqhj.MainActivityTest.gameDir;
import static com.norretia.mobile.sqhj.MainActivityTest.launch;
import static com.norretia.mobile.sqhj.MainActivityTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norretia.mobile.sqhj.MainActivity;
import com.sh.data.APPConfig;
import com.sh.data.APPDefine;
import com.sh.data.APPVersion;
import com.sh.msg.MessageManager;
import com.sun.net.httpserver.HttpServer;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The game's messages to com.sh, with zipServer pointed at an HTTP server on the loopback. */
@RunWith(RobolectricTestRunner.class)
public class HotUpdateTest {
    /**
     * Bound to port 0, so the system picks a free port; the port is read back with getAddress when
     * zipServer is built.
     */
    private HttpServer server;
    /**
     * Root that request paths are resolved against, so a request for /fugu/1.0.1/1.0.1.zip reads
     * www/fugu/1.0.1/1.0.1.zip.
     */
    private File www;
    /**
     * Last path element of every request, found or not, in arrival order; the handler thread adds
     * under this list's own lock.
     */
    private final List<String> served = new ArrayList<>();
    /**
     * Reassigned by tests that relaunch, so that later calls go to the new activity and engine.
     */
    private ActivityController<MainActivity> controller;
    private EgretNativeAndroid game;

    @Before
    public void startLoggedInWithLocalServer() throws Exception {
        www = Files.createTempDirectory("www").toFile();
        // A backlog of 0 lets HttpServer use the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(www, exchange.getRequestURI().getPath());
            // The name is recorded before the file is checked, so requests that end in 404 count
            // too.
            synchronized (served) {
                served.add(file.getName());
            }
            // A missing path answers 404 with no body; an empty file answers 200 with no body.
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A length of -1 tells HttpServer there is no body; 0 would mean chunked.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        controller = launch();
        game = login(controller, "u1").nativeAndroid;
        APPConfig.ins.setString(APPDefine.APP_zipServer, "http://127.0.0.1:" + server.getAddress().getPort() + "/fugu/");
    }

    @After
    public void stopServer() {
        // stop(0) returns without waiting for open exchanges; the www folder is left on disk.
        server.stop(0);
    }

    private static void write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A zip on the server holding name/content pairs, or name/file pairs. */
    private void zip(String path, Object... entries) throws Exception {
        // Entries alternate name and content, so an odd count throws on entries[i + 1]; with no
        // entries an empty but valid archive is written.
        File file = new File(www, path);
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                Object content = entries[i + 1];
                out.write(content instanceof File ? Files.readAllBytes(((File) content).toPath())
                        : ((String) content).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Polls every 20 ms and fails with "timed out" after 10 s; a condition already true returns
     * before any sleep.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Prefix match on a snapshot of the messages, so "ResVersionFinish" matches whatever content
     * follows the colon.
     */
    private boolean gameGot(String msg) {
        for (String m : game.getMessagesToGame()) {
            if (m.startsWith(msg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact match against the "id:content" form in which the stub records messages.
     */
    private boolean gameGot(String msgId, String content) {
        return game.getMessagesToGame().contains(msgId + ":" + content);
    }

    @Test
    public void hotUpdateDownloadsEachLaterVersionAndSavesIt() throws Exception {
        // The list lives under the target version's folder and includes a blank line. From the
        // current 1.0.0, the test expects 1.0.1 and then 1.0.2 to be fetched.
        write(new File(www, "fugu/1.0.2/adreversion.txt"), "1.0.0\n1.0.1\n\n1.0.2\n");
        zip("fugu/1.0.1/1.0.1.zip", "a.js", "a1", "js/b.js", "b1");
        zip("fugu/1.0.2/1.0.2.zip", "a.js", "a2");
        // 1.0.2 has a second zip with the _1 suffix; both are applied, so a.js ends as a2, b.js
        // stays from 1.0.1 and c.js comes from the suffixed zip.
        zip("fugu/1.0.2/1.0.2_1.zip", "c.js", "c2");

        game.callFromGame(MessageManager.REQ_VERSION, "1.0.2");
        waitFor(() -> gameGot("ResVersionFinish"));
        assertTrue(gameGot("ResVersionUpdate", "开始下载版本:1.0.1"));
        assertTrue(gameGot("ResVersionUpdate", "开始下载版本:1.0.2"));
        List<String> messages = game.getMessagesToGame();
        // The finish message must be the last one, after every "start download" update.
        assertTrue(messages.get(messages.size() - 1).startsWith("ResVersionFinish"));
        assertEquals("a2", read(new File(gameDir(), "a.js")));
        assertEquals("b1", read(new File(gameDir(), "js/b.js")));
        assertEquals("c2", read(new File(gameDir(), "c.js")));
        assertEquals("1.0.2", read(new File(gameDir(), "version")));

        // A fresh launch must read 1.0.2 back from the saved version file.
        launch();
        assertEquals("1.0.2", APPVersion.ins.getVersion());
    }

    @Test
    public void patchFilesOfAnUpdateAreMergedIntoTheirOriginals() throws Exception {
        write(new File(gameDir(), "a.js"), "var a = 1; // the shipped version of the game's script");
        File newer = new File(www, "new.js");
        write(newer, "var a = 2; // the version after the update, with more lines\nvar b = a;\n");
        File patch = new File(www, "a.js.patch");
        // Needs a bsdiff executable on the PATH; the patch turns the shipped a.js into new.js.
        assertEquals(0, new ProcessBuilder("bsdiff", new File(gameDir(), "a.js").getPath(), newer.getPath(),
                patch.getPath()).inheritIO().start().waitFor());
        write(new File(www, "fugu/1.0.1/adreversion.txt"), "1.0.0\n1.0.1\n");
        // lone.js.patch has no original in the game folder, so the test expects it to be dropped
        // without creating lone.js.
        zip("fugu/1.0.1/1.0.1.zip", "a.js.patch", patch, "lone.js.patch", "no original");
        zip("fugu/1.0.1/1.0.1_1.zip");

        game.callFromGame(MessageManager.REQ_VERSION, "1.0.1");
        waitFor(() -> gameGot("ResVersionFinish"));
        assertEquals(read(newer), read(new File(gameDir(), "a.js")));
        assertFalse(new File(gameDir(), "a.js.patch").exists());
        assertFalse(new File(gameDir(), "lone.js.patch").exists());
        assertFalse(new File(gameDir(), "lone.js").exists());
    }

    @Test
    public void sameVersionFinishesAtOnceAndDropsVersionsUnusedOverTenDays() throws Exception {
        // Whole days since the epoch, the unit of the time fields. 0.9.0, last used 20 days ago,
        // must be removed, while 0.9.5, at 2 days, is kept.
        long today = System.currentTimeMillis() / 86400000L;
        File preload = new File(APPConfig.ins.getAPP_preloadPath());
        write(new File(APPVersion.ins.getTotalVersions()), "{\"0.9.0\":{\"time\":" + (today - 20)
                + ",\"version\":\"0.9.0\"},\"0.9.5\":{\"time\":" + (today - 2) + ",\"version\":\"0.9.5\"}}");
        write(new File(preload, "0.9.0/old.js"), "old");
        write(new File(preload, "0.9.5/recent.js"), "recent");
        // Relaunched after the version record is written, so the app reads the prepared history.
        controller = launch();
        game = login(controller, "u1").nativeAndroid;

        game.callFromGame(MessageManager.REQ_VERSION, "1.0.0");
        // Not waited for: a request for the installed 1.0.0 must finish on the calling thread.
        assertTrue(gameGot("ResVersionFinish"));
        assertFalse(new File(preload, "0.9.0").exists());
        assertTrue(new File(preload, "0.9.5/recent.js").exists());
        String kept = read(new File(APPVersion.ins.getTotalVersions()));
        assertFalse(kept.contains("0.9.0"));
        // The current version 1.0.0 must be added to the record.
        assertTrue(kept.contains("0.9.5") && kept.contains("1.0.0"));
    }

    @Test
    public void closedUpdateStopsAfterTheZipInProgress() throws Exception {
        write(new File(www, "fugu/1.0.2/adreversion.txt"), "1.0.0\n1.0.1\n1.0.2\n");
        zip("fugu/1.0.1/1.0.1.zip", "a.js", "a1");
        zip("fugu/1.0.2/1.0.2.zip", "a.js", "a2");

        // Close is sent before the version request, yet the first zip is still fetched; the test
        // expects the run to stop once that zip's tmpGame.zip is gone.
        game.callFromGame(MessageManager.REQ_CLOSE_UPDATE, "");
        game.callFromGame(MessageManager.REQ_VERSION, "1.0.2");
        File tmp = new File(gameDir(), "tmpGame.zip");
        waitFor(() -> served.contains("1.0.1.zip") && !tmp.exists());
        // Leaves time for a second request that must never come.
        Thread.sleep(200);
        assertFalse(served.contains("1.0.2.zip"));
        assertFalse(gameGot("ResVersionFinish"));
        assertFalse(new File(gameDir(), "a.js").exists());
        assertEquals("1.0.0", APPVersion.ins.getVersion());
    }

    @Test
    public void missingVersionListShowsThePatchToast() throws Exception {
        game.callFromGame(MessageManager.REQ_VERSION, "2.0.0");
        waitFor(() -> gameGot("ResVersionFinish"));
        assertTrue(ShadowToast.showedToast("2.0.0版本的补丁存在问题，请联系客服"));
    }

    @Test
    public void failedDownloadsTellTheGame() throws Exception {
        // The list exists but 1.0.1.zip does not, so the zip request gets a 404 and the version
        // stays at 1.0.0.
        write(new File(www, "fugu/1.0.1/adreversion.txt"), "1.0.0\n1.0.1\n");
        game.callFromGame(MessageManager.REQ_VERSION, "1.0.1");
        waitFor(() -> gameGot("ResVersionError", "下载版本失败:1.0.1"));
        assertFalse(gameGot("ResVersionFinish"));
        assertEquals("1.0.0", APPVersion.ins.getVersion());

        // severResource_6.zip is also missing, so the preload fails and the in-game version stays
        // at "0".
        game.callFromGame(MessageManager.REQ_LOAD_IN_GAME, "6");
        waitFor(() -> gameGot("ResLoad_inGameError", "预加载失败"));
        assertEquals("0", APPVersion.ins.getIngameVersion());
    }

    @Test
    public void inGamePreloadUnzipsAndSavesTheInGameVersion() throws Exception {
        // In-game resources are fetched from the zipServer root as severResource_<n>.zip and
        // unzipped into the game folder.
        zip("fugu/severResource_5.zip", "ingame/map.json", "map5");
        game.callFromGame(MessageManager.REQ_LOAD_IN_GAME, "5");
        waitFor(() -> gameGot("ResLoad_inGame") && "5".equals(APPVersion.ins.getIngameVersion()));
        assertEquals("map5", read(new File(gameDir(), "ingame/map.json")));
        waitFor(() -> new File(gameDir(), "ingameVersion").exists());

        // Asking again for the same in-game version must make no new request within 200 ms.
        int requests = served.size();
        game.callFromGame(MessageManager.REQ_LOAD_IN_GAME, "5");
        Thread.sleep(200);
        assertEquals(requests, served.size());

        controller = launch();
        // After a relaunch, the saved in-game version must appear in the game URL as a query
        // parameter.
        assertTrue(login(controller, "u1").nativeAndroid.getUrl().contains("&ingameVersion=5&"));
    }

    @Test
    public void gameLogsReachTheHourFileAcrossPausesAndNativePathsTheUserFile() throws Exception {
        game.callFromGame(MessageManager.REQ_USERNAME, "alice");
        // Levels 0, 1 and 2 must appear in the hour file as ERROR, WARN and INFO; level 100
        // carries a native path instead.
        game.callFromGame(MessageManager.REQ_LOG, "{\"level\":0,\"msg\":\"error line\\n\"}");
        game.callFromGame(MessageManager.REQ_LOG, "{\"level\":1,\"msg\":\"warn line\\n\"}");
        game.callFromGame(MessageManager.REQ_LOG, "{\"level\":100,\"msg\":\"/assets/map.png\"}");
        // The info line is logged after a pause and resume but before the name change, so it must
        // still land in alice's hour file.
        controller.pause().resume();
        game.callFromGame(MessageManager.REQ_LOG, "{\"level\":2,\"msg\":\"info line\\n\"}");
        game.callFromGame(MessageManager.REQ_USERNAME, "carol"); // the writer switches files
        game.callFromGame(MessageManager.REQ_LOG, "{\"level\":2,\"msg\":\"carol line\\n\"}");
        controller.pause();

        // The file name is the user name followed by the current hour of day.
        File log = new File(APPConfig.ins.getAPP_logPath() + "alice" + new java.util.Date().getHours() + ".log");
        String lines = read(log);
        assertTrue(lines, lines.contains("[ERROR]  error line") && lines.contains("[WARN]  warn line")
                && lines.contains("[INFO]  info line"));
        assertFalse(lines.contains("map.png"));

        // The native path from level 100 is written to the file of the current user, carol, not to
        // the hour file.
        game.callFromGame(MessageManager.REQ_PRINT_NATIVE_PATH, "");
        assertTrue(read(new File(APPConfig.ins.getAPP_logPath() + "/carol")).contains("/assets/map.png"));
    }

    @Test
    public void gameSettingsFromJs() throws Exception {
        game.callFromGame(MessageManager.REQ_USERNAME, "bob");
        // REQ_USERNAME stores the name under the "username" key.
        assertEquals("bob", APPConfig.ins.getString("username"));

        game.callFromGame(MessageManager.REQ_HW_PRIVATE_CHECK, "1");
        launch();
        // The flag must survive a relaunch.
        assertEquals("1", APPConfig.ins.getString(APPDefine.APP_hwPrivateCheck));

        write(new File(gameDir(), "version"), "1.0.3");
        controller = launch();
        game = login(controller, "u1").nativeAndroid;
        // The version matches the version file, so it is recorded without downloading.
        game.callFromGame(MessageManager.REQ_VERSION, "1.0.3"); // the game has 1.0.3: it is recorded
        write(new File(gameDir(), "main_1.0.3.js"), "v3");
        write(new File(gameDir(), "keep.js"), "keep");
        // Clearing removes main_1.0.3.js, keeps keep.js and resets the version file to 1.0.0.
        game.callFromGame(MessageManager.REQ_CLEAR_ALL_VERSION, "");
        assertFalse(new File(gameDir(), "main_1.0.3.js").exists());
        assertTrue(new File(gameDir(), "keep.js").exists());
        assertEquals("1.0.0", read(new File(gameDir(), "version")));

        write(new File(APPConfig.ins.getAPP_preloadPath(), "1.0.1/cached.js"), "cached");
        // Copies the preload folder of 1.0.1 into the game folder and records 1.0.1 as that cache
        // version.
        game.callFromGame(MessageManager.REQ_COPY_CACHE_VERSION, "1.0.1");
        assertEquals("cached", read(new File(gameDir(), "cached.js")));
        assertEquals("1.0.1", APPVersion.ins.getCacheVersion("1.0.1"));

        write(new File(gameDir(), "version"), "1.0.5");
        write(new File(gameDir(), "config"), "{\"qudao\":\"2002\"}");
        // Reload rereads the version file and the config file; qudao comes from that file and
        // channel must read kuangbao_all.
        game.callFromGame(MessageManager.REQ_RELOAD, "");
        assertEquals("1.0.5", APPVersion.ins.getVersion());
        assertEquals("2002", APPConfig.ins.getString("qudao"));
        assertEquals("kuangbao_all", APPConfig.ins.getString("channel"));
    }
}
