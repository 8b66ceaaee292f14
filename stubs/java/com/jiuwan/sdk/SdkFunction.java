// Stand-in for the channel SDK (com.jiuwan.sdk), a sign-in service that can't be had here.
// Its login screen shows nothing: finishLogin plays that screen finishing.
package com.jiuwan.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.jiuwan.sdk.callback.ExitListener;
import com.jiuwan.sdk.callback.RealNameCallBack;

import java.util.HashMap;

public class SdkFunction {
    public static boolean isLogining = false;
    private static final HashMap<String, Object> loginData = new HashMap<>();
    private static int realNameStatus = 0;
    private static boolean channelExit = false;

    public static void login(Activity activity) {
        isLogining = true;
    }

    /** The channel's login screen finishing: fills the login data and reports the status. */
    public static void finishLogin(int statusCode, String uid, String token) {
        isLogining = false;
        loginData.put("uid", uid);
        loginData.put("token", token);
        ChannelSdkContext.listener.onResult(statusCode, "", new HashMap<>(loginData));
    }

    public static HashMap<String, Object> getLoginData() {
        return loginData;
    }

    /** Answers "not verified" unless setRealNameStatus gave 3 (verified adult). */
    public static void realNameVerify(RealNameCallBack callBack) {
        callBack.onResult(realNameStatus, realNameStatus == 3 ? "verified" : "not verified");
    }

    public static void setRealNameStatus(int status) {
        realNameStatus = status;
    }

    public static boolean isChannelExit() {
        return channelExit;
    }

    public static void setChannelExit(boolean hasExitDialog) {
        channelExit = hasExitDialog;
    }

    public static void exit(final ExitListener listener) {
        new AlertDialog.Builder(ChannelSdk.getInstance().mainActivity).setMessage("渠道：确定退出游戏吗")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm();
                    }
                }).show();
    }
}
