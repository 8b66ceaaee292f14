/*
 * Hosts the game. onCreate loads the app config and version, creates the Egret runtime, and hands
 * control to SDKUtil, which starts the channel login. The public fields and methods are left for
 * SDKUtil and MessageManager to use. Key events and back presses all go to SDKUtil, and the
 * activity's pause and resume are passed on to the engine.
 */
package com.norretia.mobile.sqhj;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;

import com.sh.data.APPVersion;
import com.sh.utils.GameTool;
import com.sh.utils.MessageDialog;

import org.egret.egretnativeandroid.EgretNativeAndroid;

/**
 * 游戏主界面：渠道登录后在Egret运行时中运行游戏
 */
public class MainActivity extends Activity {
    /**
     * Created in onCreate before any SDKUtil call. MessageManager registers and sends game
     * messages through it, so it must exist before initMsgs runs.
     */
    public EgretNativeAndroid nativeAndroid;
    public String token;
    public String userid;
    /**
     * Height in pixels of the safe area below a display cutout, filled by getCutoutInfor.
     */
    public int screenTopMargin = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SDKUtil的静态字段在类加载时读取配置，所以先加载配置和版本
        APPVersion.ins.init(this);
        MessageDialog.ins.init(this);
        nativeAndroid = new EgretNativeAndroid(this);
        // Assigned before the SDKUtil calls that follow.
        SDKUtil.appActivity = this;
        SDKUtil.onCreate(savedInstanceState);
        SDKUtil.loginSdk();
    }

    /**
     * 刘海屏的安全区域顶部距离，没有刘海时为0
     */
    public void getCutoutInfor() {
        // Reset first, so a device below Android P, or a window with no insets yet, reports 0
        // rather than a stale value; a cutout with a safe top inset of 96 gives 96.
        screenTopMargin = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // getRootWindowInsets is null until the decor view is attached to a window, so a call
            // made that early leaves the margin at 0.
            WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            if (cutout != null) {
                screenTopMargin = cutout.getSafeInsetTop();
            }
        }
    }

    /**
     * 登录界面：点击登录按钮重新登录渠道
     */
    public void showLoginBg() {
        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.rgb(30, 40, 70));
        Button loginButton = new Button(this);
        loginButton.setText("登录");
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press starts a new channel login; the tests expect one toast per press and
                // SdkFunction.isLogining to be set.
                SDKUtil.loginSdk();
            }
        });
        layout.addView(loginButton, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Replaces whatever was shown before, the engine view included.
        setContentView(layout);
    }

    /**
     * 注册游戏调用的SDK消息
     */
    public void setExternalInterfaces() {
        nativeAndroid.setExternalInterface("exit", new EgretNativeAndroid.ExternalInterface() {
            @Override
            public void callback(String message) {
                // Both handlers ignore the message text the game sends.
                SDKUtil.exitGame();
            }
        });
        nativeAndroid.setExternalInterface("logout", new EgretNativeAndroid.ExternalInterface() {
            @Override
            public void callback(String message) {
                SDKUtil.onSDKLogout();
            }
        });
    }

    /**
     * 返回键只交给SDKUtil处理，一次按下只弹出一个退出提示
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            SDKUtil.dispatchKeyEvent(event);
            // Returning true skips Activity.dispatchKeyEvent, so onKeyDown and onBackPressed never
            // see the back key on this path. Both the down and the up event reach SDKUtil.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys that SDKUtil does not claim fall through to the normal Activity handling.
        return SDKUtil.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so a back press never finishes the activity by itself.
        SDKUtil.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the engine together with the activity, so the game stops while the app is in the
        // background.
        nativeAndroid.pause();
        GameTool.ins.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        nativeAndroid.resume();
        GameTool.ins.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GameTool.ins.onDestroy();
    }
}
