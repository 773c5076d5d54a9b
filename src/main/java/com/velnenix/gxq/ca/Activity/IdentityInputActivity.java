/*
 * Collects a name and an ID number, pre-filled from the "admin" preferences. On next step it
 * validates both fields, saves them and opens FaceForgetActivity, then finishes so Back does not
 * return here.
 */
package com.velnenix.gxq.ca.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.eid.Activity.FaceForgetActivity;

public class IdentityInputActivity extends BaseActivity implements View.OnClickListener{
    private EditText name;
    private EditText idCard;
    private SharedPreferences.Editor editor;


    @Override
    protected int getLayoutId() {
        return R.layout.identity_input;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.identity_input);
        name = (EditText) findViewById(R.id.name);
        idCard = (EditText) findViewById(R.id.idCard);
        ((TextView)findViewById(R.id.title_text)).setText("身份核验");
        findViewById(R.id.prat_level).setOnClickListener(this);
        findViewById(R.id.next_step).setOnClickListener(this);
        SharedPreferences preferences = getSharedPreferences("admin", Context.MODE_PRIVATE);
        editor = preferences.edit();
        // getString falls back to "" when the key is absent, so the fields start empty rather than
        // null.
        String nameVis = preferences.getString("name", "");
        if (nameVis != null)
            name.setText(nameVis);
        String idCardVis = preferences.getString("idNum", "");
        if (nameVis != null)
            idCard.setText(idCardVis);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.prat_level:
                finish();
                break;
            case R.id.next_step:
                String nameStr = name.getText().toString();
                String idCardStr = idCard.getText().toString();
                // The name only has to be non-empty. The ID check is by length alone: 17 or 19
                // characters are rejected, and any 18 characters are accepted.
                if ("".equals(nameStr))
                    showToast("姓名不能为空");
                else if ("".equals(idCardStr) || idCardStr.length()!=18)
                    showToast("身份证不合法");
                else {
                    editor.putString("name", nameStr);
                    editor.putString("idCard", idCardStr);
                    // commit writes synchronously, so the saved "name" and "idCard" are on disk
                    // before the next screen starts.
                    editor.commit();
                    Intent intent = new Intent(IdentityInputActivity.this, FaceForgetActivity.class);
                    startActivity(intent);
                    // Removes this screen from the back stack after handing off.
                    finish();
                }
                break;
        }
    }
}
