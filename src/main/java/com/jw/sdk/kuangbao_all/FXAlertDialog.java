/*
 * Builds a non-cancellable alert dialog around a padded TextView that holds the given styled text,
 * and reports which of its two buttons was pressed to an FXCallback. The constructor creates the
 * dialog once, and show only displays it. Both click handlers call the listener directly, so
 * setListener must run before either button can be pressed. "同意" sits on the negative button and
 * reports true; "不同意" sits on the positive button and reports false.
 */
package com.jw.sdk.kuangbao_all;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/**
 * 协议对话框：显示带颜色和链接的文字，左边按钮同意，右边按钮不同意
 */
public class FXAlertDialog {
    private final AlertDialog dialog;
    /**
     * Set by setListener and read only when a button is pressed, so it can be replaced at any time
     * before that.
     */
    private FXCallback listener;

    /**
     * @param linkClickable 为true时文字中的链接可以点击
     */
    public FXAlertDialog(Context context, SpannableString text, boolean linkClickable) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setPadding(48, 32, 48, 0);
        if (linkClickable) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // 按钮栏中 negative 在左、positive 在右
        dialog = new AlertDialog.Builder(context)
                .setView(textView)
                .setCancelable(false)
                .setNegativeButton("同意", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // FXCallback's isLeft depends on this pairing: the negative button reports
                        // true and the positive button reports false, whatever their order on
                        // screen.
                        listener.onResult(true);
                    }
                })
                .setPositiveButton("不同意", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        listener.onResult(false);
                    }
                })
                .create();
    }

    public void setListener(FXCallback listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }
}
