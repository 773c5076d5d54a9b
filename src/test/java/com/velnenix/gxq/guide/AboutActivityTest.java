/*
 * Follows the about and guide entries from MainActivity and builds each screen from the intent its
 * click started. Building from that intent lets extras such as the page title reach the new
 * screen. The terms page is checked for its title text and for the URL its WebView loaded. The
 * privacy page is checked only through the TITLE extra it was sent.
 */
package com.velnenix.gxq.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.velnenix.gxq.MainActivity;
import com.velnenix.gxq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** About us, its terms pages (WebActivity), and the newbie guide on the home tab, opened from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /** The next started screen of the given class, passing MainActivity's own start-up screens. */
    private static Intent next(Activity from, Class<?> wanted) {
        Intent next;
        // Draining stops at the first match, so intents after it stay queued for the next call; if
        // none matches, next is null and the assertion fails with the class name.
        while ((next = shadowOf(from).getNextStartedActivity()) != null
                && !wanted.getName().equals(next.getComponent().getClassName())) {
            // skipped
        }
        assertNotNull(wanted.getName(), next);
        return next;
    }

    /**
     * Clicks the first view in the window whose text contains text, then returns the intent for
     * wanted; found.get(0) throws if no view shows that text.
     */
    private static Intent clickText(Activity a, String text, Class<?> wanted) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        return next(a, wanted);
    }

    @Test
    public void aboutTermsAndNewbieGuideOpen() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_about_us).performClick();
        // Passing the captured intent to buildActivity gives AboutActivity the same extras
        // MainActivity sent.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next(main, AboutActivity.class)).setup().get();
        assertEquals("关于我们", ((TextView) about.findViewById(R.id.title_text)).getText().toString());

        Intent terms = clickText(about, "用户协议", WebActivity.class);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, terms).setup().get();
        assertEquals("用户协议", ((TextView) web.findViewById(R.id.title_text)).getText().toString());
        assertEquals("https://portal.example/privacy/yhxy.html",
                shadowOf((android.webkit.WebView) web.findViewById(R.id.wv_attention)).getLastLoadedUrl());
        // The privacy entry is checked only by its TITLE extra; no WebActivity is built for it.
        assertEquals("隐私条款", clickText(about, "隐私条款", WebActivity.class).getStringExtra("TITLE"));

        main.findViewById(R.id.iv_novice_guide).performClick();
        Activity guide = Robolectric.buildActivity(NewbieActivity.class, next(main, NewbieActivity.class)).setup().get();
        // The guide screen is only built; getting a decor view shows its setup ran without
        // throwing.
        assertNotNull(guide.getWindow().getDecorView());
    }
}
