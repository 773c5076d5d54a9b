/*
 * One test stops the server before SignedList loads and expects the error toast. The other creates
 * a signed document without any UI: it adds a waiting record to the BackendServer and posts two
 * JSON bodies straight to CORE with HttpRequest, first a certificate binding and then a sign call,
 * both with the same bizId and clientCode. SignedList must then list exactly that one document and
 * open SignedPriviewPdfActivity when it is clicked.
 */
package com.velnenix.gxq.sign;

import static com.velnenix.gxq.ca.CaKit.CORE;
import static com.velnenix.gxq.ca.CaKit.account;
import static com.velnenix.gxq.ca.CaKit.await;
import static com.velnenix.gxq.ca.CaKit.awaitToast;
import static com.velnenix.gxq.ca.CaKit.face;
import static com.velnenix.gxq.ca.CaKit.id;
import static com.velnenix.gxq.ca.CaKit.pdf;
import static com.velnenix.gxq.ca.CaKit.standIns;
import static com.velnenix.gxq.sign.WaitSignListTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.velnenix.gxq.R;
import com.velnenix.gxq.eid.common.HttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import example.backend.BackendServer;

/** The signed documents (J19): listed with their names, one opens in the preview. */
@RunWith(RobolectricTestRunner.class)
public class SignedListTest {

    @Test
    public void aListTheServerCannotGiveIsToldAsAFailure() throws Exception {
        // standIns() is still called so the app is prepared, but its server is stopped at once, so
        // SignedList's request gets no answer.
        standIns().stop();
        Robolectric.buildActivity(SignedList.class).setup();
        assertNotNull(awaitToast("请求异常"));
    }

    @Test
    public void signedDocumentIsListedAndOpens() throws Exception {
        BackendServer backend = standIns();
        String idNum = id("11010119900307518");
        String userId = account("陈三", idNum, "13912345643", face(Color.rgb(110, 90, 70)));
        backend.addWaitSign(userId, pdf(), "已签合同.pdf", "DEMO", "示例委托方", "BIZ-D1", new float[]{100, 100, 1});
        JSONObject sign = new JSONObject();
        sign.put("bizId", "BIZ-D1");
        sign.put("clientCode", "DEMO");
        sign.put("name", "陈三");
        sign.put("idNum", idNum);
        sign.put("signType", "2");
        // One JSON object is reused for both posts, and only signType changes, from "2" for the
        // binding to "YQ" for the signing.
        HttpRequest.sendPost(CORE + "cert/signerCertBind", sign.toJSONString());
        sign.put("signType", "YQ");
        HttpRequest.sendPost(CORE + "api/sign/p1Sign", sign.toJSONString());
        SignedList list = Robolectric.buildActivity(SignedList.class).setup().get();
        ListView items = list.findViewById(R.id.iv_signed_list);
        // The list fills after an asynchronous load, so the test waits for an adapter holding
        // exactly one item.
        assertNotNull(await(() -> items.getAdapter() != null && items.getAdapter().getCount() == 1 ? items : null));

        // The row shows the file name without its .pdf extension.
        assertEquals("已签合同", ((TextView) items.getAdapter().getView(0, null, items).findViewById(R.id.pdfFileName)).getText().toString());
        // performItemClick with a null view still calls the list's item click listener for
        // position 0.
        items.performItemClick(null, 0, 0);
        next(list, SignedPriviewPdfActivity.class);
    }
}
