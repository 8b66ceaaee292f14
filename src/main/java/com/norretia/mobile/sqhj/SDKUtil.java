/*
 * Bridges a channel SDK and MainActivity through static state: the platform, qudao and channel
 * values are read from APPConfig once when the class loads, and appActivity must be assigned
 * before onCreate or any other method here runs. onCreate registers a listener whose login-success
 * branch reads uid and token from the SDK, builds the game URL, initializes the native layer and
 * installs its root view as the activity content. The back-key handling and onBackPressed both
 * lead into exitGame, which uses the channel's own exit flow when it offers one and a local
 * confirmation dialog otherwise, and on confirmation kills the process.
 */
package com.norretia.mobile.sqhj;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.jiuwan.sdk.ChannelSdk;
import com.jiuwan.sdk.ChannelSdkContext;
import com.jiuwan.sdk.ChannelSdkListener;
import com.jiuwan.sdk.SdkFunction;
import com.jiuwan.sdk.callback.ExitListener;
import com.jiuwan.sdk.callback.RealNameCallBack;
import com.sh.data.APPConfig;
import com.sh.data.APPDefine;
import com.sh.data.APPVersion;
import com.sh.msg.MessageManager;

import java.util.HashMap;

import org.json.JSONObject;

public class SDKUtil {

    // todo 需要传入的参数！
    static String platformId = APPConfig.ins.getString(APPDefine.APP_platform);// 平台id，接渠道时自行配置 必填。
    static String qudao = APPConfig.ins.getString(APPDefine.APP_qudao);// 游戏内部经济系统使用 必填。
    static String channel = APPConfig.ins.getString(APPDefine.APP_channel);//游戏渠道ID必填（SDK的AppChannel）
    static String debug = "0";// 0 正常模式（推荐） 1 测试模式

   /**
    * Set only by the real-name callback when it reports status 3, and never reset to false in this
    * class.
    */
   static boolean is_adult = false;          // 是否完成实名 必填

    // todo 需要传入的参数！
    static MainActivity appActivity;



    public static void onCreate(Bundle savedInstanceState) {
        ChannelSdkContext.init(appActivity, new ChannelSdkListener() {
            @Override
            public void onResult(int statusCode, String reason, HashMap<String, Object> map) {
                // Codes 1 to 5 and any unlisted code are ignored; 7 and 10 both show the login
                // background, and 999 only shows a toast.
                switch (statusCode) {
                    case 0://登录成功
                        // is_adult is read when the URL below is built, so the URL carries true
                        // only if this callback has already reported status 3 by then.
                        SdkFunction.realNameVerify(new RealNameCallBack() {
                            @Override
                            public void onResult(int statusCode, String messageState) {
                                if (statusCode == 3) {
                                    is_adult = true;
                                }
                            }
                        });//处理实名回调
                        String uid = (String) SdkFunction.getLoginData().get("uid");
                        // Concatenating with an empty string turns a missing token into the text
                        // "null" instead of a null reference; uid keeps whatever the cast yields.
                        appActivity.token = "" + SdkFunction.getLoginData().get("token");
                        appActivity.userid = uid;

                        // Runs before the URL below reads appActivity.screenTopMargin as its
                        // safeTop value.
                        appActivity.getCutoutInfor();

                        // With uid 42 the query begins ?userid=42&safeTop= followed by the margin,
                        // then platformId, qudao, channel, Token, debug, ingameVersion and
                        // is_adult, each appended as it stands.
                        boolean result = appActivity.nativeAndroid.initialize(APPConfig.ins.getAPP_gameUrl()+"?userid=" + uid + "&safeTop=" + appActivity.screenTopMargin+"&platformId="+ platformId+ "&qudao="+ qudao+ "&channel="+ channel + "&Token=" + appActivity.token+"&debug="+ debug + "&ingameVersion=" + APPVersion.ins.getIngameVersion()+ "&is_adult="+ is_adult);
                        // On a false result the external interfaces, message setup and content
                        // view are all skipped, so the screen stays as it was.
                        if (!result) {// 第一步初始化

                            break;
                        }
                        // External interfaces and messages are wired before the native root view
                        // becomes the content view.
                        appActivity.setExternalInterfaces();

                        MessageManager.ins.initMsgs(appActivity);

                        appActivity.setContentView(appActivity.nativeAndroid.getRootFrameLayout());

                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        break;
                    case 7:
                        appActivity.showLoginBg(); // 无需登入信息，直接显示登入界面
                        break;
                    case 10:
                        appActivity.showLoginBg(); // 无需登入信息，直接显示登入界面
                        break;

                    case 999:// 申请注销
                        Toast.makeText(appActivity, "账号已申请注销，15天内登录会取消注销申请", Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
            }
        });

        ChannelSdk.getInstance().initMainActivity(appActivity);

    }


    public static void loginSdk() {
        SdkFunction.isLogining = false;
        Toast.makeText(appActivity, "SDK正在初始化", Toast.LENGTH_SHORT).show();
        SdkFunction.login(appActivity);
    }
    public static boolean onKeyDown(int keyCode, KeyEvent event){

        // Always reports the key as not handled, leaving back handling to dispatchKeyEvent and
        // onBackPressed.
        return false;
    }

    public static void onBackPressed() {
        exitGame();
    }

    public static void dispatchKeyEvent(KeyEvent keyEvent){
        //根据自己需求按下相应按键
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getRepeatCount() == 0) {
            // Only the first back press reaches this call: ACTION_UP events and auto-repeats with
            // a repeat count above 0 are skipped, so holding the key opens a single exit prompt.
            SDKUtil.exitGame();
        }
    }



    public static void onSDKLogout (){
        // Pauses the native layer without exiting; unlike exitGame, nativeAndroid is not checked
        // for null here.
        appActivity.nativeAndroid.pause();

    }


    public static void restartGame(JSONObject callBack) {


    }


    public static void exitGame(){
        // The channel's own exit dialog is used when the SDK reports one; otherwise a local
        // AlertDialog asks the same question.
        if(SdkFunction.isChannelExit()){
            SdkFunction.exit( new ExitListener() {
                @Override
                public void onConfirm() {//退出游戏点击确认回调
                    // A null userid also passes this test, since only the empty string is
                    // excluded; the process is killed afterwards whether or not this branch ran.
                    if(appActivity.nativeAndroid != null && !"".equals(appActivity.userid))
                    {
                        appActivity.nativeAndroid.exitGame();
                        appActivity.finish();
                    }
                    android.os.Process.killProcess(android.os.Process.myPid());
                }

                // Cancelling leaves the game running with no further action.
                @Override
                public void onCancel() {//退出游戏取消按钮回调
                }
            });
        }else{
            // The negative button has no listener, so it only dismisses the dialog.
            new AlertDialog.Builder(appActivity).setMessage("确定退出游戏吗")
                    .setNegativeButton("                 取消                 ", null)
                    .setPositiveButton("                 确认                 ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            if(appActivity.nativeAndroid != null && !"".equals(appActivity.userid))
                            {
                                appActivity.nativeAndroid.exitGame();
                                appActivity.finish();
                            }
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }).show();
        }
    }


}
