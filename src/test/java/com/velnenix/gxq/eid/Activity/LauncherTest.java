/*
 * Covers the first-start path from Mainguide's splash, through Yinreceive's consent popup, to
 * MainActivity's tabs, plus refusing consent and a second start. The "coumte" preference's "num"
 * value decides the path. A fresh install has none and goes to the consent screen, while 2 after
 * agreement sends the splash straight home. Robolectric gives each test empty preferences, so the
 * third test writes the value itself.
 */
package com.velnenix.gxq.eid.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velnenix.gxq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * First start: splash → consent popup → agree → home with tabs 首页 / 我的; refusing ends the consent
 * screen; the next start goes straight home.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** Mainguide's splash starts the next screen from its Timer after 2 s. */
    static Intent afterSplash(Activity splash) throws InterruptedException {
        // Polls up to 60 times at 100 ms, about 6 s; the splash's Timer runs on its own thread, so
        // the test only sleeps and does not idle the main looper.
        for (int i = 0; i < 60; i++) {
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) {
                // Waits up to 20 × 50 ms (1 s) for finish(), so the caller's isFinishing check
                // does not race the Timer thread.
                for (int j = 0; j < 20 && !splash.isFinishing(); j++) {
                    Thread.sleep(50); // the Timer thread finishes the splash right after starting the next screen
                }
                return next;
            }
            Thread.sleep(100);
        }
        // null when no screen starts within the wait.
        return null;
    }

    private PopupWindow consentPopup(Activity consent) {
        // Runs the main looper 200 ms ahead, so a popup posted after layout is showing before the
        // lookup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The popup is found through the application's shadow, since the test holds no view that
        // owns it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("consent popup", popup);
        assertTrue(popup.isShowing());
        return popup;
    }

    @Test
    public void firstStartShowsConsentThenHomeWithTabs() throws Exception {
        Class<? extends Activity> home = com.velnenix.gxq.MainActivity.class;
        Activity splash = Robolectric.buildActivity(Mainguide.class).setup().get();
        Intent next = afterSplash(splash);
        assertEquals("com.velnenix.gxq.eid.Activity.Yinreceive", next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        Activity consent = Robolectric.buildActivity(Yinreceive.class, next).setup().get();
        View popupView = consentPopup(consent).getContentView();
        TextView content = popupView.findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Exactly two clickable spans, in text order: the user agreement and then the privacy
        // terms.
        assertEquals(2, links.length);
        assertEquals("用户协议", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        assertEquals("隐私条款", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());

        popupView.findViewById(R.id.btn_agree).performClick();
        // Agreeing without ticking the checkbox only shows a toast and keeps the popup open.
        assertEquals("请阅读并勾选同意此协议!", ShadowToast.getTextOfLatestToast());
        ((CheckBox) popupView.findViewById(R.id.cb_agree)).setChecked(true);
        popupView.findViewById(R.id.btn_agree).performClick();
        // Once the box is ticked and agree is clicked, the popup closes.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        // The consent screen's own button then starts MainActivity.
        consent.findViewById(R.id.mybutton011).performClick();
        Intent toHome = shadowOf(consent).getNextStartedActivity();
        assertEquals(home.getName(), toHome.getComponent().getClassName());

        Activity main = Robolectric.buildActivity(home, toHome).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("首页", tabs.getTabAt(0).getText().toString());
        assertEquals("我的", tabs.getTabAt(1).getText().toString());
        // After agreement "num" is 2, the value the third test uses to skip consent.
        assertEquals(2, main.getSharedPreferences("coumte", Context.MODE_PRIVATE).getInt("num", 0));
    }

    @Test
    public void refusingConsentEndsTheApp() throws Exception {
        Activity consent = Robolectric.buildActivity(Yinreceive.class).setup().get();
        // Refusing finishes the consent screen and writes no "num", so the default 0 is read back.
        consentPopup(consent).getContentView().findViewById(R.id.btn_refuse).performClick();
        assertTrue(consent.isFinishing());
        assertEquals(0, consent.getSharedPreferences("coumte", Context.MODE_PRIVATE).getInt("num", 0));
    }

    @Test
    public void nextStartGoesStraightHome() throws Exception {
        Class<? extends Activity> home = com.velnenix.gxq.MainActivity.class;
        // Written with commit before the splash is built, so the splash reads 2 at once.
        RuntimeEnvironment.getApplication().getSharedPreferences("coumte", Context.MODE_PRIVATE)
                .edit().putInt("num", 2).commit();
        Activity splash = Robolectric.buildActivity(Mainguide.class).setup().get();
        // With "num" at 2 the splash goes to MainActivity instead of Yinreceive.
        assertEquals(home.getName(), afterSplash(splash).getComponent().getClassName());
    }
}
