/*
 * Tests the consent dialogs that TempActivity shows at launch and the WebViewActivity policy page.
 * Each test launches TempActivity, takes the latest dialog from ShadowDialog, and clicks links in
 * its message or its yes and no buttons. next() then checks which activity was started. Agreeing
 * is remembered: a later launch goes straight to MainActivity without a dialog.
 */
package com.beltevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// The launcher's consent dialogs and the policy page.
@RunWith(RobolectricTestRunner.class)
public class PrivacyConsentTest {
    /**
     * The URL the agreement link passes to WebViewActivity as the "url" extra.
     */
    private static final String AGREEMENT = "https://www.notes-app.example/app/#/pages/authorize/yhxy";
    /**
     * The URL the privacy link passes, and also where the second dialog's yes button leads.
     */
    private static final String PRIVACY = "https://www.notes-app.example/app/#/pages/authorize/yszc";

    private static TempActivity launch() {
        return Robolectric.buildActivity(TempActivity.class).setup().get();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Takes the next started intent and checks its target class. With no started activity the
     * intent is null and getComponent() throws.
     */
    private static Intent next(Activity a, Class<?> target) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(target.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Clicks the message's link that covers the given text. */
    private static void clickLink(Dialog d, String label) {
        Spanned message = (Spanned) ((TextView) d.findViewById(R.id.message)).getText();
        for (ClickableSpan link : message.getSpans(0, message.length(), ClickableSpan.class)) {
            if (message.subSequence(message.getSpanStart(link), message.getSpanEnd(link)).toString().equals(label)) {
                link.onClick(null);
            }
        }
    }

    @Test
    public void agreeingOpensTheMainScreenNowAndLater() {
        TempActivity a = launch();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("温馨提示", text(d, R.id.title));
        assertTrue(text(d, R.id.message).startsWith("亲爱的用户，感谢您使用妙笔书写！"));
        assertEquals("同意", text(d, R.id.yes));
        assertEquals("不同意", text(d, R.id.no));
        clickLink(d, "《用户服务协议》");
        assertEquals(AGREEMENT, next(a, WebViewActivity.class).getStringExtra("url"));
        clickLink(d, "《用户隐私政策》");
        assertEquals(PRIVACY, next(a, WebViewActivity.class).getStringExtra("url"));

        // Agreeing starts MainActivity and finishes the launcher.
        d.findViewById(R.id.yes).performClick();
        next(a, MainActivity.class);
        assertTrue(a.isFinishing());
        // A fresh launch skips the dialog and goes straight to MainActivity, because the earlier
        // agreement is kept.
        TempActivity later = launch();
        next(later, MainActivity.class);
        assertTrue(later.isFinishing());
    }

    @Test
    public void refusingShowsTheSecondDialog() {
        TempActivity a = launch();
        Dialog first = ShadowDialog.getLatestDialog();
        // Refusing hides the first dialog and shows the second one.
        first.findViewById(R.id.no).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        assertFalse(first.isShowing());
        assertEquals("您需要同意本隐私政策才能继续使用妙笔书写", text(second, R.id.title));

        // The second dialog's yes opens the privacy policy and brings the first dialog back.
        second.findViewById(R.id.yes).performClick();
        assertEquals(PRIVACY, next(a, WebViewActivity.class).getStringExtra("url"));
        assertTrue(first.isShowing());
        assertFalse(second.isShowing());

        // Refusing in both dialogs finishes the launcher.
        first.findViewById(R.id.no).performClick();
        second.findViewById(R.id.no).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void policyPageLoadsTheGivenUrl() {
        TempActivity a = launch();
        clickLink(ShadowDialog.getLatestDialog(), "《用户隐私政策》");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, next(a, WebViewActivity.class)).setup().get();
        // The page's WebView is read as the first child of the content view.
        WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(PRIVACY, shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
    }
}
