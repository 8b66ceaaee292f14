/*
 * Drives MyFirstActivity as a walkthrough. Each comma-separated entry in taps is matched against
 * the latest dialog's button labels and link texts, and whatever matches is clicked; the loop
 * stops early once no dialog is showing. After the main looper has run for 100 ms, each started
 * activity is built from its intent and becomes the current one, so a chain of starts is followed
 * to its end. toastsSeen is the only state kept between calls to show.
 */
package com.jw.sdk.kuangbao_all;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.jiuwan.sdk.SdkFunction;
import com.norretia.mobile.sqhj.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The start: launches MyFirstActivity as Android's launcher would, taps the dialog buttons or links
 * named in -Dtaps (default 同意), follows each activity that is started, and on the main screen plays the
 * channel's login screen finishing for -Daccount. It prints each screen and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Number of toasts already printed. show prints only when ShadowToast's total has grown, and
     * then only the latest toast's text.
     */
    private int toastsSeen;

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(MyFirstActivity.class, launcher).setup().get();
        show(activity);
        for (String tap : System.getProperty("taps", "同意").split(",")) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // A tap list longer than the dialogs it meets ends here instead of clicking a dialog
            // that is no longer showing.
            if (dialog == null || !dialog.isShowing()) {
                break;
            }
            for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
                // Labels must match exactly; a tap that names neither a label nor a link only
                // reprints the screen.
                if (tap.equals(dialog.getButton(button).getText().toString())) {
                    System.out.println("> tap " + tap);
                    dialog.getButton(button).performClick();
                }
            }
            // Links are read from the dialog captured before any button click, so a tap that names
            // both a button and a link text fires both.
            Spanned text = (Spanned) ((TextView) shadowOf(dialog).getView()).getText();
            for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
                if (tap.equals(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString())) {
                    System.out.println("> tap the link " + tap);
                    link.onClick(shadowOf(dialog).getView());
                }
            }
            // Runs the work the clicks posted, such as opening a follow-up dialog, before the
            // screen is printed.
            shadowOf(Looper.getMainLooper()).idle();
            show(activity);
        }
        // Gives delayed starts, such as MainActivity's start after agreeing, time to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("> started " + next.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(next.getComponent().getClassName());
            // The new activity replaces the current one, so the starts it makes are followed on
            // the next pass.
            activity = Robolectric.buildActivity(type, next).setup().get();
            show(activity);
        }
        if (activity instanceof MainActivity) {
            String account = System.getProperty("account", "player1");
            System.out.println("> the channel's login finishes for " + account);
            // Finishes the channel login the same way MainActivityTest does, with a token built
            // from the account name.
            SdkFunction.finishLogin(0, account, "token-" + account);
            System.out.println("engine URL: " + ((MainActivity) activity).nativeAndroid.getUrl());
            show(activity);
        }
    }

    private void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may belong to an earlier activity. Its context wraps the activity it
        // was created for, so only the current activity's own dialog is printed.
        if (dialog != null && dialog.isShowing() && ((ContextWrapper) dialog.getContext()).getBaseContext() == activity) {
            View view = shadowOf(dialog).getView();
            // FXAlertDialog keeps its text in a custom TextView; other dialogs, such as the exit
            // prompt, carry a plain message.
            CharSequence text = view instanceof TextView ? ((TextView) view).getText() : shadowOf(dialog).getMessage();
            System.out.println("dialog: " + text);
            System.out.println("buttons: [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] ["
                    + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        } else {
            print(activity.findViewById(android.R.id.content), "");
        }
        if (toastsSeen < ShadowToast.shownToastCount()) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void print(View view, String indent) {
        String what = view.getClass().getSimpleName();
        if (view instanceof WebView) {
            what += " " + shadowOf((WebView) view).getLastLoadedUrl();
        } else if (view instanceof TextView) {
            what += " \"" + ((TextView) view).getText() + "\"";
        }
        System.out.println(indent + what);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of nesting adds two spaces of indent.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
