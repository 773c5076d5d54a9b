/*
 * Shows the license fields that FaceBindIdentityActivity stored as a JSON string under "info" in
 * the "identity_info" preferences. The string is parsed with fastjson in onCreate. initView must
 * run before initData, because initData writes into the view fields that initView binds. Every
 * field is read from a fixed key, trimmed, and set on its view.
 */
package com.velnenix.gxq.identityEL.Activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.ca.util.Base64BitmapUtil;

public class ShowIdentityActivity extends BaseActivity {

    private JSONObject info;
    private TextView name;
    private TextView gender;
    private TextView nation;
    private TextView year;
    private TextView month;
    private TextView day;
    private TextView addr;
    private TextView idnum;
    private TextView issuer;
    private TextView period;
    private ImageView idimg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences infoSpf = getSharedPreferences("identity_info", Activity.MODE_PRIVATE);
        info = JSON.parseObject(infoSpf.getString("info", ""));
        initView();
        initData();
    }

    void initView() {
        name = findViewById(R.id.name);
        gender = findViewById(R.id.gender);
        nation = findViewById(R.id.nation);
        year = findViewById(R.id.year);
        month = findViewById(R.id.month);
        day = findViewById(R.id.day);
        addr = findViewById(R.id.addr);
        idnum = findViewById(R.id.idnum);
        issuer = findViewById(R.id.issuer);
        period = findViewById(R.id.period);
        idimg = findViewById(R.id.idimg);

        TextView titleText = findViewById(R.id.title_text);
        titleText.setText("证照信息");
        LinearLayout returnLeft = findViewById(R.id.prat_level);
        final Activity activity = this;
        returnLeft.setOnClickListener(v -> activity.finish());
    }

    void initData() {
        // Each key read here must be present, because trim is called on the returned string.
        name.setText(info.getString("CYRMC").trim());
        // XB "1" shows the male label; any other value, including a missing one, shows the female
        // label.
        gender.setText("1".equals(info.getString("XB"))?"男":"女");
        nation.setText(info.getString("MZ").trim());
        // Example: "1990-01-02 00:00:00" is cut to "1990-01-02" and split into "1990", "01", "02";
        // the value must be at least 10 characters long.
        String[] strings = info.getString("CSRQ").substring(0, 10).split("-");
        year.setText(strings[0].trim());
        month.setText(strings[1].trim());
        day.setText(strings[2].trim());
        addr.setText(info.getString("ZZ").trim());
        idnum.setText(info.getString("ZZHM").trim());
        issuer.setText(info.getString("FZJGMC").trim());
        // Example: "2020-05-01 00:00:00" becomes "2020.05.01"; the period then reads "start -
        // end".
        String start = info.getString("YXQKSRQ").substring(0,10).replace("-", ".").trim();
        String end = info.getString("YXQJSRQ").substring(0,10).replace("-", ".").trim();
        period.setText(start + " - " + end);
        // The portrait is a nested object whose file_data holds the base64 image that is decoded
        // into a bitmap.
        String base64str = info.getJSONObject("RX").getString("file_data");
        idimg.setImageBitmap(Base64BitmapUtil.base64ToBitmap(base64str));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_show_identity;
    }
}
