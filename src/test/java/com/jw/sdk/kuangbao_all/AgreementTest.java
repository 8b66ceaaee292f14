/*
 * Robolectric tests for the agreement screen in MyFirstActivity. They drive the FXAlertDialog it
 * shows by clicking its buttons and firing its ClickableSpans. Helpers read the latest dialog's
 * TextView text, advance the main looper 100 ms so a delayed start of MainActivity can happen, and
 * read the ProtectionAgreement flag from the "conf" preferences. The tests check that agreeing
 * stores "1" and opens MainActivity; that refusing leads to a second dialog that can go back or
 * close; that every link opens ChannelActivity with its page; and the task-root and
 * permission-result paths.
 */
package com.jw.sdk.kuangbao_all;

import static com.norretia.mobile.sqhj.MainActivityTest.click;
import static com.norretia.mobile.sqhj.MainActivityTest.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.norretia.mobile.sqhj.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AgreementTest {
    /**
     * Link targets in the order their ClickableSpans appear; both dialogs are expected to carry
     * these four links in this order.
     */
    private static final String[] PAGES = {
            "http://privacy.studio.example/register.html?channel=0&game=2",
            "http://privacy.studio.example/Privacy.html?channel=0&game=2",
            "http://privacy.studio.example/children.html?channel=0&game=2",
            "http://privacy.studio.example/privacy_SDK.html"};

    private static Spanned dialogText() {
        // Works only when the latest dialog uses a TextView as its view, as FXAlertDialog does.
        return (Spanned) ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText();
    }

    private static boolean startsMainAfter100ms(MyFirstActivity activity) {
        // Idling for 100 ms runs everything posted with a delay up to that point.
        // getNextStartedActivity removes the intent it returns, so a second call only sees later
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
    }

    private static String stored() {
        // null means no choice was ever stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("conf", Context.MODE_PRIVATE)
                .getString("ProtectionAgreement", null);
    }

    @Test
    public void agreeStoresFlagAndOpensMainAndLaterLaunchesSkipTheDialog() {
        MyFirstActivity activity = Robolectric.buildActivity(MyFirstActivity.class).setup().get();
        assertEquals(activity.getString(R.string.protection_view_text), dialogText().toString());
        // The agreement text carries four links, one for each entry in PAGES.
        assertEquals(4, dialogText().getSpans(0, dialogText().length(), ClickableSpan.class).length);

        click(AlertDialog.BUTTON_NEGATIVE); // left: 同意
        assertEquals("1", stored());
        assertTrue(startsMainAfter100ms(activity));
        assertTrue(activity.isFinishing());

        // The shown-dialog count stays the same across the second launch, which shows the stored
        // flag suppresses the dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        MyFirstActivity again = Robolectric.buildActivity(MyFirstActivity.class).setup().get();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(startsMainAfter100ms(again));
    }

    @Test
    public void launchThatIsNotTaskRootFinishesAtOnce() {
        ActivityController<MyFirstActivity> controller = Robolectric.buildActivity(MyFirstActivity.class);
        // Must be set before create, so that onCreate already sees the activity as not the task
        // root.
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.create();
        assertTrue(controller.get().isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void eachLinkInBothDialogsOpensItsPage() {
        MyFirstActivity activity = Robolectric.buildActivity(MyFirstActivity.class).setup().get();
        for (int dialog = 0; dialog < 2; dialog++) {
            Spanned text = dialogText();
            ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
            for (int i = 0; i < PAGES.length; i++) {
                // The spans accept a null view. Each click must start ChannelActivity with the
                // page in the "url" extra, and building that activity must load the same page into
                // its WebView.
                links[i].onClick(null);
                Intent intent = shadowOf(activity).getNextStartedActivity();
                assertEquals(ChannelActivity.class.getName(), intent.getComponent().getClassName());
                assertEquals(PAGES[i], intent.getStringExtra("url"));
                ChannelActivity page = Robolectric.buildActivity(ChannelActivity.class, intent).setup().get();
                assertEquals(PAGES[i], shadowOf((WebView) content(page)).getLastLoadedUrl());
            }
            // On the first pass this opens the refusal dialog; on the second pass, on the refusal
            // dialog, it closes the activity.
            click(AlertDialog.BUTTON_POSITIVE); // right: 不同意, opens the refusal dialog
        }
    }

    @Test
    public void refusalReturnsToAgreementOrClosesWithNothingStored() {
        MyFirstActivity activity = Robolectric.buildActivity(MyFirstActivity.class).setup().get();
        click(AlertDialog.BUTTON_POSITIVE);
        Spanned refusal = dialogText();
        assertEquals(activity.getString(R.string.agreeTip_title), refusal.toString());
        boolean grayTail = false;
        // Looks for a gray span that starts 10 characters before the end, so the last ten
        // characters of the refusal text are gray; for a 50-character text the span must start at
        // 40.
        for (ForegroundColorSpan span : refusal.getSpans(0, refusal.length(), ForegroundColorSpan.class)) {
            grayTail |= span.getForegroundColor() == Color.GRAY
                    && refusal.getSpanStart(span) == refusal.length() - 10;
        }
        assertTrue(grayTail);

        click(AlertDialog.BUTTON_NEGATIVE); // left: back to the agreement
        assertEquals(activity.getString(R.string.protection_view_text), dialogText().toString());

        // Right on the agreement opens the refusal dialog again, and right on the refusal dialog
        // closes the activity.
        click(AlertDialog.BUTTON_POSITIVE);
        click(AlertDialog.BUTTON_POSITIVE); // right on the refusal: close
        assertTrue(activity.isFinishing());
        assertNull(stored());
        assertFalse(startsMainAfter100ms(activity));
    }

    @Test
    public void permissionResult321OpensMainOtherCodesDoNothing() {
        MyFirstActivity activity = Robolectric.buildActivity(MyFirstActivity.class).setup().get();
        // Request code 100 is ignored. Code 321 opens MainActivity even though its one permission
        // came back as -1, which is PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(100, new String[0], new int[0]);
        assertFalse(startsMainAfter100ms(activity));
        activity.onRequestPermissionsResult(321, new String[]{"android.permission.READ_PHONE_STATE"}, new int[]{-1});
        assertTrue(startsMainAfter100ms(activity));
    }
}
