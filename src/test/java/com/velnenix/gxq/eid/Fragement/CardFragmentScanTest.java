/*
 * Checks that the home-tab fragment inside MainActivity sends a scanned code to a screen chosen by
 * its bizType. A result for request 1001 carries the scanned text in "codedContent". A login
 * payload should start CALogin and a sign payload CASignActivity, each with the unchanged text as
 * extra "data". Both checks drain the same queue of started intents, so the login intent is taken
 * off it before the sign result is delivered.
 */
package com.velnenix.gxq.eid.Fragement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.velnenix.gxq.MainActivity;
import com.velnenix.gxq.service.CALogin;
import com.velnenix.gxq.service.CASignActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A scanned QR code on the home tab: login and sign requests are handed to the CA screens. */
@RunWith(RobolectricTestRunner.class)
public class CardFragmentScanTest {

    /**
     * Pulls started intents in order and discards any whose component is not wanted, so screens
     * started during MainActivity's start-up don't spoil the match; if the queue empties first,
     * next ends as null and the assertion fails, naming the wanted class.
     */
    private static Intent next(Activity from, Class<?> wanted) {
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) != null
                && !wanted.getName().equals(next.getComponent().getClassName())) {
            // MainActivity's own start-up screens come first
        }
        assertNotNull(wanted.getName(), next);
        return next;
    }

    @Test
    public void loginAndSignRequestsGoToTheCaScreens() {
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CardFragment card = null;
        // Keeps the last CardFragment in the manager's list; the assertion below fails if
        // MainActivity attached none.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CardFragment) {
                card = (CardFragment) f;
            }
        }
        assertNotNull(card);

        String login = "{\"bizType\":\"login\",\"bizCode\":\"B1\",\"uuid\":\"u-1\"}";
        card.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("codedContent", login));
        assertEquals(login, next(main, CALogin.class).getStringExtra("data"));

        String sign = "{\"bizType\":\"sign\",\"bizCode\":\"B2\",\"uuid\":\"u-2\"}";
        card.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("codedContent", sign));
        assertEquals(sign, next(main, CASignActivity.class).getStringExtra("data"));
    }
}
