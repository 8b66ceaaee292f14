/*
 * Gates entry to the game behind a consent prompt whose answer is stored in the private
 * SharedPreferences file "conf". CheckEnterGame reads the stored flag through checkHasAgreeEnter
 * and either calls jumpMain at once or shows an agreement dialog whose text carries four clickable
 * ranges, each opening ChannelActivity with one of the URL fields as its "url" extra. Accepting
 * stores "1" under GAME_SIGN and calls jumpMain; refusing shows a second dialog that can reopen
 * the first or finish the activity, so the two dialogs can alternate until the user decides.
 * jumpMain does nothing here, so a subclass overrides it to move on, and a permission result with
 * request code 321 also leads there.
 */
package com.jw.sdk.kuangbao_all;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * 第一个界面的Activity
 */
public abstract class FirstActivityBase2 extends Activity {
    /**
     * These four URLs are the targets of the four clickable ranges in both dialogs, always in the
     * order user, privacy, children, channel, each handed to ChannelActivity as the "url" extra.
     */
    private final String children_url = "http://privacy.studio.example/children.html?channel=0&game=2";
    private final String privacy_url = "http://privacy.studio.example/Privacy.html?channel=0&game=2";
    private final String user_url = "http://privacy.studio.example/register.html?channel=0&game=2";
    private final String channel_url = "http://privacy.studio.example/privacy_SDK.html";

    /**
     * Name of the preferences file holding the consent flag; both the read in checkHasAgreeEnter
     * and the write after acceptance use it, and since it is public and non-final, reassigning it
     * makes an earlier consent invisible.
     */
    public static String FILE_CONF_NAME = "conf";
    /**
     * Key of the consent flag: absent or "0" means not yet agreed, and acceptance stores "1".
     */
    public static String GAME_SIGN = "ProtectionAgreement";

    private AlertDialog dialog;

    protected String[] PrivacyPermissions = {"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE"};

    private List<String> permission2List = null;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }



    /**
     * 判断是否已同意协议
     */
    public Boolean checkHasAgreeEnter() {
        SharedPreferences sp = getSharedPreferences(FirstActivityBase2.FILE_CONF_NAME, Context.MODE_PRIVATE);
        // A missing key yields the default "0", so a fresh install counts as not agreed; any
        // stored value other than "0" counts as agreed.
        String protectionValue = sp.getString(GAME_SIGN, "0");
        if (protectionValue.equals("0")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 已同意协议则直接跳转主界面，否则显示用户协议对话框
     */
    public void CheckEnterGame() {
        if (checkHasAgreeEnter()) {
            jumpMain();
        } else {
            showDialogTipUserProtectionAgreement();
        }
    }

    /**
     * 获取　用户协议条款 字符串
     */
    private String getTermsString(String assetName) {
        StringBuilder builder = new StringBuilder();
        try {
            BufferedReader bf = new BufferedReader(new InputStreamReader(getAssets().open(assetName)));
            String line;
            // readLine strips line terminators, so the lines are joined with no separator; on an
            // IOException the stack trace is printed and the method returns null instead of
            // partial text.
            while ((line = bf.readLine()) != null) {
                builder.append(line);
            }
            bf.close();
            return builder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 用户协议对话框
     */
    private void showDialogTipUserProtectionAgreement() {

        // The span offsets below are fixed character positions in the protection_view_text
        // resource, so editing that text means moving them too; an end past the text length makes
        // setSpan throw IndexOutOfBoundsException.
        String text = getString(R.string.protection_view_text);
        SpannableString spannableString = new SpannableString(text);

        int size = text.length();

        // 设置字体都为黑色
        spannableString.setSpan(
                new ForegroundColorSpan(Color.BLACK),
                0,
                size,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 设置点击区域
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(FirstActivityBase2.this, ChannelActivity.class);
                intent.putExtra("url", user_url);
                startActivity(intent);
            }
        };
        // Characters 97 to 104 (end 105 is exclusive) open user_url, and a green color span over
        // the same range marks the link; the following ranges start at 106, 115 and 126, one
        // character after each previous end.
        spannableString.setSpan(clickableSpan, 97, 105, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(
                new ForegroundColorSpan(Color.GREEN),
                97,
                105,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(FirstActivityBase2.this, ChannelActivity.class);
                intent.putExtra("url", privacy_url);
                startActivity(intent);
            }
        };
        spannableString.setSpan(clickableSpan, 106, 114, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(
                new ForegroundColorSpan(Color.GREEN),
                106,
                114,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(FirstActivityBase2.this, ChannelActivity.class);
                intent.putExtra("url", children_url);
                startActivity(intent);
            }
        };
        spannableString.setSpan(clickableSpan, 115, 125, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(
                new ForegroundColorSpan(Color.GREEN),
                115,
                125,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(FirstActivityBase2.this, ChannelActivity.class);
                intent.putExtra("url", channel_url);
                startActivity(intent);
            }
        };
        // The last link runs from 126 up to 137 exclusive, 11 characters, and opens channel_url.
        spannableString.setSpan(clickableSpan, 126, 137, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(
                new ForegroundColorSpan(Color.GREEN),
                126,
                137,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        FXAlertDialog agreementDialog = new FXAlertDialog(this, spannableString, true);
        agreementDialog.setListener(new FXCallback() {
            @Override
            public void onResult(boolean isLeft) {
                // A left result stores consent as "1" with apply(), which writes in the
                // background, and then calls jumpMain; any other result opens the refusal dialog
                // rather than closing the screen.
                if (isLeft) {
                    SharedPreferences.Editor editor =
                            getSharedPreferences(FILE_CONF_NAME, MODE_PRIVATE).edit();
                    editor.putString(GAME_SIGN,"1");
                    editor.apply();
                    jumpMain();
                } else {
                    showDontAgreeDialog();
                }
            }
        });
        agreementDialog.show();
    }

    /**
     * 显示不同意协议对话框
     */
    private void showDontAgreeDialog() {
        // Same pattern over the agreeTip_title resource: links at 5–12, 14–21, 23–32 and 34–44
        // (exclusive ends 13, 22, 33, 45) in the user, privacy, children, channel order, so these
        // offsets are tied to that resource's text.
        String text = getString(R.string.agreeTip_title);
        SpannableString spannableString = new SpannableString(text);

        int size = text.length();

        // 设置字体都为黑色
        spannableString.setSpan(
                new ForegroundColorSpan(Color.BLACK),
                0,
                size,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 设置点击区域
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(FirstActivityBase2.this, ChannelActivity.class);
                intent.putExtra("url", user_url);
                startActivity(intent);
            }
        };
        spannableString.setSpan(clickableSpan, 5, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(
                new ForegroundColorSpan(Color.GREEN),
                5,
                13,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(FirstActivityBase2.this, ChannelActivity.class);
                intent.putExtra("url", privacy_url);
                startActivity(intent);
            }
        };
        spannableString.setSpan(clickableSpan, 14, 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(
                new ForegroundColorSpan(Color.GREEN),
                14,
                22,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(FirstActivityBase2.this, ChannelActivity.class);
                intent.putExtra("url", children_url);
                startActivity(intent);
            }
        };
        spannableString.setSpan(clickableSpan, 23, 33, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(
                new ForegroundColorSpan(Color.GREEN),
                23,
                33,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(FirstActivityBase2.this, ChannelActivity.class);
                intent.putExtra("url", channel_url);
                startActivity(intent);
            }
        };
        spannableString.setSpan(clickableSpan, 34, 45, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(
                new ForegroundColorSpan(Color.GREEN),
                34,
                45,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        // Grays the last 10 characters, starting at length minus 10; for a 70-character text that
        // is 60 up to 70.
        spannableString.setSpan(
                new ForegroundColorSpan(Color.GRAY),
                text.length() - 10,
                text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        FXAlertDialog dontAgreeDialog = new FXAlertDialog(this, spannableString, true);
        dontAgreeDialog.setListener(new FXCallback() {
            @Override
            public void onResult(boolean isLeft) {
                // Left reopens the agreement dialog, so the user can switch between the two
                // dialogs any number of times; the other choice finishes this activity without
                // storing anything.
                if (isLeft) {
                    showDialogTipUserProtectionAgreement();
                } else {
                    finish();
                }
            }
        });
        dontAgreeDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 321 continues to jumpMain, whatever the grant results are; any other
        // code is passed to the superclass and nothing more happens.
        switch (requestCode) {
            case 321:
                jumpMain();
                break;
        }
    }

    /**
     * 跳转主界面
     */
    public void jumpMain() {
    }
}
