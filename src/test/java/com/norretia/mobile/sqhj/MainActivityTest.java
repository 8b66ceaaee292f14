/*
 * Robolectric tests of MainActivity, with SdkFunction playing the channel. launch sets the
 * channel's real-name and exit answers before onCreate runs, and login completes the channel
 * login. The static helpers content and click are shared with the agreement tests. The tests cover
 * loading the config from the game folder, the game URL built after login, the outcomes of failed
 * logins, and the back-key exit prompt.
 */
package com.norretia.mobile.sqhj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jiuwan.sdk.SdkFunction;
import com.sh.data.APPConfig;
import com.sh.msg.MessageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Appended to the app's files folder to form the game folder.
     */
    static final String GAME_DIR = "/fugu/preloadPath/http/tool.egret-labs.org/Weiduan/game/";

    /** The game folder, where the app keeps its config, versions and updates. */
    public static File gameDir() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir() + GAME_DIR);
    }

    /** Starts the main screen as the launcher hands over to it, the channel answering as a test sets it. */
    public static ActivityController<MainActivity> launch() {
        // The answers are set before setup, because onCreate already asks the channel to log in.
        SdkFunction.setRealNameStatus(0);
        SdkFunction.setChannelExit(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SDKUtil.is_adult = false; // SDKUtil's static fields are read from the config once loaded
        return controller;
    }

    /** The channel's login screen finishing with this account. */
    public static MainActivity login(ActivityController<MainActivity> controller, String uid) {
        SdkFunction.finishLogin(0, uid, "token-" + uid);
        return controller.get();
    }

    public static View content(Activity activity) {
        // The first child of android.R.id.content, which is the view most recently passed to
        // setContentView.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startLoadsConfigAndAsksTheChannelToLogIn() throws Exception {
        MainActivity activity = launch().get();
        assertEquals("SDK正在初始化", ShadowToast.getTextOfLatestToast());
        assertTrue(SdkFunction.isLogining);
        // With no config in the game folder, qudao is 1001 and no new APP is needed.
        assertEquals("1001", APPConfig.ins.getString("qudao"));
        assertFalse(APPConfig.ins.getIsNeedLoadNewAPP());

        gameDir().mkdirs();
        try (FileWriter out = new FileWriter(new File(gameDir(), "config"))) {
            out.write("{\"qudao\":\"2002\",\"version\":\"1.0.0\",\"loadIngame\":\"0\",\"baseVersion\":2}");
        }
        // A config written to the game folder is read on the next launch and overrides qudao; with
        // this config, getIsNeedLoadNewAPP turns true.
        launch();
        assertEquals("2002", APPConfig.ins.getString("qudao"));
        assertTrue(APPConfig.ins.getIsNeedLoadNewAPP());
    }

    @Test
    public void loginStartsTheGameWithItsUrlAndShowsTheEngine() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = login(controller, "u1");
        String base = "http://tool.egret-labs.org/Weiduan/game/index.html?userid=";
        String query = "&safeTop=0&platformId=1&qudao=1001&channel=kuangbao_all&Token=token-";
        // userid and Token come from the login, qudao from the config, and is_adult from the
        // real-name status: 0 gives false and 3 gives true.
        assertEquals(base + "u1" + query + "u1&debug=0&ingameVersion=0&is_adult=false", activity.nativeAndroid.getUrl());
        assertSame(activity.nativeAndroid.getRootFrameLayout(), content(activity));
        // The test expects ReqVersion to have a handler registered once login has finished.
        assertTrue(activity.nativeAndroid.callFromGame(MessageManager.REQ_VERSION, "1.0.0"));

        SdkFunction.setRealNameStatus(3);
        // A second login reuses the same activity and engine and replaces the URL.
        login(controller, "u2");
        assertEquals(base + "u2" + query + "u2&debug=0&ingameVersion=0&is_adult=true", activity.nativeAndroid.getUrl());
        assertEquals("u2", activity.userid);

        assertTrue(activity.nativeAndroid.callFromGame("logout", ""));
        // The game's logout call leaves the engine paused.
        assertTrue(activity.nativeAndroid.isPaused());
    }

    @Test
    public void otherLoginResults() {
        MainActivity activity = launch().get();
        // Statuses 7 and 10 both put up the login screen, and each press of its button retries the
        // login with exactly one toast.
        for (int status : new int[]{7, 10}) {
            SdkFunction.finishLogin(status, null, null);
            Button login = (Button) ((ViewGroup) content(activity)).getChildAt(0);
            assertEquals("登录", login.getText().toString());
            int toasts = ShadowToast.shownToastCount();
            login.performClick();
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertTrue(SdkFunction.isLogining);
        }
        View loginScreen = content(activity);
        // Status 999 reports that the account is pending cancellation; status 3 afterwards leaves
        // the login screen in place.
        SdkFunction.finishLogin(999, null, null);
        assertEquals("账号已申请注销，15天内登录会取消注销申请", ShadowToast.getTextOfLatestToast());
        SdkFunction.finishLogin(3, null, null);
        assertSame(loginScreen, content(activity));
    }

    private static void pressBack(MainActivity activity) {
        // The down and up events are both sent, as a real press would send them, and idling runs
        // what they post, so exactly one prompt must appear.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(int button) {
        // Clicks a button on the most recent dialog, then runs whatever the click posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backOpensOnePromptAndConfirmExits() {
        for (boolean channelExit : new boolean[]{false, true}) {
            // Killed pids stay recorded across iterations, so they are cleared at the start of
            // each pass.
            ShadowProcess.clearKilledProcesses();
            ActivityController<MainActivity> controller = launch();
            MainActivity activity = login(controller, "u1");
            SdkFunction.setChannelExit(channelExit);
            int dialogs = ShadowDialog.getShownDialogs().size();

            pressBack(activity);
            assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
            // The prompt text comes from the channel when the channel handles exit, and from the
            // app otherwise.
            assertEquals(channelExit ? "渠道：确定退出游戏吗" : "确定退出游戏吗",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // Left cancels and nothing exits; right then exits the engine, finishes the activity
            // and kills the process.
            click(AlertDialog.BUTTON_NEGATIVE);
            assertFalse(activity.isFinishing() || activity.nativeAndroid.hasExited());
            assertFalse(ShadowProcess.wasKilled(Process.myPid()));

            pressBack(activity);
            click(AlertDialog.BUTTON_POSITIVE);
            assertTrue(activity.nativeAndroid.hasExited());
            assertTrue(activity.isFinishing());
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        }
    }
}
