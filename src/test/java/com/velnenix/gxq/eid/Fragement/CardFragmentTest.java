/*
 * Gives a fresh account two documents waiting to be signed, then starts MainActivity and expects
 * the home tab to show that count. The count is polled through await rather than read at once, and
 * the signed count is expected to stay at zero.
 */
package com.velnenix.gxq.eid.Fragement;

import static com.velnenix.gxq.eid.Activity.Accounts.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.velnenix.gxq.MainActivity;
import com.velnenix.gxq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** The home tab (CardFragment): the counts of documents waiting and signed, asked for the logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class CardFragmentTest {

    @Test
    public void waitingDocumentsAreCounted() throws Exception {
        register("13955500081", "韩十", "110105199808082226", "abc12345");
        JSONObject session = logIn("13955500081", "abc12345");
        byte[] pdf = "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
        // Each addWaitSign call adds one waiting document for this userId under its own business
        // code, so two calls give the expected count of 2.
        backend().addWaitSign(session.getString("userId"), pdf, "a.pdf", "DEMO", "示例委托方", "BIZ81", new float[]{100, 100, 1});
        backend().addWaitSign(session.getString("userId"), pdf, "b.pdf", "DEMO", "示例委托方", "BIZ82", new float[]{100, 100, 1});

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView waiting = main.findViewById(R.id.tv_wait_sign_num);
        // await hands back the view only once its text reads "2"; null means the count never
        // reached 2 while polling.
        assertNotNull(await(() -> "2".equals(waiting.getText().toString()) ? waiting : null));
        assertEquals("0", ((TextView) main.findViewById(R.id.tv_already_sign_num)).getText().toString());
    }
}
