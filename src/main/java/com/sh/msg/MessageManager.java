/*
 * Bridges the Egret game and the native app. initMsgs registers one engine callback for each name
 * in REQ_MSGS; each callback routes to onMsg, which hands the message text to VersionTool,
 * APPVersion, APPData or GameTool. sendMsg goes the other way, through the same activity's engine.
 * A single shared instance holds the activity and the updateState flag, so initMsgs must run
 * before sendMsg, and every call to initMsgs turns the flag back on.
 */
package com.sh.msg;

import com.norretia.mobile.sqhj.MainActivity;
import com.sh.data.APPData;
import com.sh.data.APPVersion;
import com.sh.utils.GameTool;
import com.sh.utils.VersionTool;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏与APP之间的JS消息：注册游戏发来的消息，并向游戏发送消息
 */
public class MessageManager {
    public static MessageManager ins = new MessageManager();

    // 游戏发来的消息
    public static final String REQ_VERSION = "ReqVersion"; // 远程版本号
    public static final String REQ_LOAD_IN_GAME = "ReqLoad_inGame"; // 游戏内预加载版本号
    public static final String REQ_CLOSE_UPDATE = "ReqCloseUpdate"; // 关闭热更新
    public static final String REQ_CLEAR_ALL_VERSION = "ReqClearAllVersion"; // 删除所有版本文件
    public static final String REQ_COPY_CACHE_VERSION = "ReqCopyCacheVersion"; // 复制缓存的版本到游戏目录
    public static final String REQ_RELOAD = "ReqReload"; // 重新读取配置和版本
    public static final String REQ_HW_PRIVATE_CHECK = "ReqHWPrivateCheck"; // 华为私包检测
    public static final String REQ_USERNAME = "ReqUsername"; // 用户名
    public static final String REQ_LOG = "ReqLog"; // 日志：{"level":0,"msg":"..."}
    public static final String REQ_PRINT_NATIVE_PATH = "ReqPrintNativePath"; // 输出记录的原生路径

    /**
     * Only names in this array get a callback. A new request constant must be added here as well
     * as to onMsg's switch, or the game's call never arrives.
     */
    private static final String[] REQ_MSGS = {REQ_VERSION, REQ_LOAD_IN_GAME, REQ_CLOSE_UPDATE,
            REQ_CLEAR_ALL_VERSION, REQ_COPY_CACHE_VERSION, REQ_RELOAD, REQ_HW_PRIVATE_CHECK,
            REQ_USERNAME, REQ_LOG, REQ_PRINT_NATIVE_PATH};

    public MainActivity mainBaseActivity;
    // 为false时热更新在当前下载完成后停止
    public boolean updateState = true;

    public void initMsgs(MainActivity activity) {
        mainBaseActivity = activity;
        updateState = true;
        // msgId is final, so each anonymous callback captures its own name to pass to onMsg.
        for (final String msgId : REQ_MSGS) {
            activity.nativeAndroid.setExternalInterface(msgId, new EgretNativeAndroid.ExternalInterface() {
                @Override
                public void callback(String message) {
                    onMsg(msgId, message);
                }
            });
        }
    }

    private void onMsg(String msgId, String msg) {
        // Callbacks exist only for names in REQ_MSGS, so every id that arrives here has a case.
        switch (msgId) {
            case REQ_VERSION:
                VersionTool.ins.handleRemoteVersion(msg);
                break;
            case REQ_LOAD_IN_GAME:
                VersionTool.ins.handleInGameVerion(msg);
                break;
            case REQ_CLOSE_UPDATE:
                updateState = false;
                break;
            case REQ_CLEAR_ALL_VERSION:
                VersionTool.ins.clearAllVersion();
                break;
            case REQ_COPY_CACHE_VERSION:
                VersionTool.ins.copyCacheFiles(msg);
                break;
            case REQ_RELOAD:
                APPVersion.ins.reload();
                break;
            case REQ_HW_PRIVATE_CHECK:
                APPVersion.ins.HWPrivateCheck(msg);
                break;
            case REQ_USERNAME:
                APPData.ins.setUsername(msg);
                break;
            case REQ_LOG:
                try {
                    // The text must be a JSON object with a string "msg" and a numeric "level":
                    // {"level":2,"msg":"ok"} logs "ok" at level 2. Malformed text or a missing
                    // field prints the stack trace and logs nothing.
                    JSONObject log = new JSONObject(msg);
                    GameTool.ins.Log(log.getString("msg"), log.getInt("level"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case REQ_PRINT_NATIVE_PATH:
                GameTool.ins.printNativePath();
                break;
        }
    }

    public void sendMsg(String msgId, String msg) {
        // mainBaseActivity is set only in initMsgs, so this needs initMsgs to have run first.
        mainBaseActivity.nativeAndroid.callExternalInterface(msgId, msg);
    }
}
