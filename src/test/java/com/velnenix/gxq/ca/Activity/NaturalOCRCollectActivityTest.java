package com.velnenix.gxq.ca.Activity;

import static com.velnenix.gxq.ca.CaKit.account;
import static com.velnenix.gxq.ca.CaKit.awaitToast;
import static com.velnenix.gxq.ca.CaKit.face;
import static com.velnenix.gxq.ca.CaKit.id;
import static com.velnenix.gxq.ca.CaKit.pick;
import static com.velnenix.gxq.ca.CaKit.qrPicture;
import static com.velnenix.gxq.ca.CaKit.standIns;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;

import com.velnenix.gxq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The OCR step refuses an ID card whose name differs from the account's, and the application stops there. */
@RunWith(RobolectricTestRunner.class)
public class NaturalOCRCollectActivityTest {

    @Test
    public void someoneElsesIdCardIsRefused() throws Exception {
        standIns();
        account("卫五", id("11010119900307719"), "13912345652", face(Color.rgb(210, 170, 140)));
        NaturalOCRCollectActivity ocr = Robolectric.buildActivity(NaturalOCRCollectActivity.class,
                new Intent().putExtra("key_flag", 0).putExtra("key_type", 0)).setup().get();
        assertNotNull(awaitToast("获取存证标识成功"));

        ocr.findViewById(R.id.iv_idcard_rx).performClick();
        pick(ocr, qrPicture("name=蒋六;idNum=" + id("11010119900307815")));
        assertNotNull(awaitToast("请上传本人身份证照"));
        ocr.findViewById(R.id.check_info).performClick();
        assertNotNull(awaitToast("请上传身份证人像面照片"));
        for (Intent started; (started = shadowOf(ocr).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
    }
}
