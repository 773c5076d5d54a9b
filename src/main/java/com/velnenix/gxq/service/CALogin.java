/*
 * Chooses which signing activity handles the "data" extra and passes its result back to whoever
 * started this one. A carrierType stored in the "admin" preferences decides directly: "SIM_CA"
 * opens SimCASign and "MCTK_CA" opens MctkCASign. With no stored type, a two-item list lets the
 * user choose. When the chosen activity returns RESULT_OK, its three Base64 extras are copied into
 * this activity's result and it finishes.
 */
package com.velnenix.gxq.service;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;

/**
 * 打开签名界面
 */

public class CALogin extends BaseActivity {
    SharedPreferences sp;
    /**
     * Request code that onActivityResult checks to recognise the signing activity's reply.
     */
    private static final int CA_SIGN = 0x65;

    public void onPointerCaptureChanged(boolean hasCapture) {

    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = getSharedPreferences("admin", Context.MODE_PRIVATE);
        String data;
        Intent intent = null;
        data = getIntent().getStringExtra("data");
        Log.e(CALogin.class.getName(), "data:" + data);
        // An empty or missing carrierType sends the flow to the selection dialog below.
        String carrierType = sp.getString("carrierType", "");
        Log.e(CALogin.class.getName(), "carrierType:" + carrierType);
        if (carrierType != null && !carrierType.isEmpty()) {
            if ("SIM_CA".equals(carrierType)) {
                intent = new Intent(this, SimCASign.class);
                intent.putExtra("data", data);
            }
            if ("MCTK_CA".equals(carrierType)) {
                intent = new Intent(this, MctkCASign.class);
                intent.putExtra("data", data);
            }
            startActivityForResult(intent, CA_SIGN);
        } else {
            // Item 0 maps to SimCASign and item 1 to MctkCASign, the same targets as the "SIM_CA"
            // and "MCTK_CA" stored values.
            showSelectDialog(new String[]{"硬盾证书", "软盾证书"}, (dialog1, which) -> {
                Intent signIntent;
                switch (which) {
                    case 0:
                        signIntent = new Intent(CALogin.this, SimCASign.class);
                        signIntent.putExtra("data", data);
                        startActivityForResult(signIntent, CA_SIGN);
                        break;
                    case 1:
                        signIntent = new Intent(CALogin.this, MctkCASign.class);
                        signIntent.putExtra("data", data);
                        startActivityForResult(signIntent, CA_SIGN);
                        break;
                    default:
                        break;
                }
            });

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CA_SIGN:
                // -1 is RESULT_OK; any other result code, such as a cancel, leaves this activity
                // open without setting a result.
                if (resultCode == -1) {
                    Intent intent = new Intent();
                    // Only these three extras are passed back; any other extra from the signing
                    // activity is not forwarded.
                    intent.putExtra("signBase64Data", data.getStringExtra("signBase64Data"));
                    intent.putExtra("sourceBase64", data.getStringExtra("sourceBase64"));
                    intent.putExtra("certBase64", data.getStringExtra("certBase64"));
                    setResult(-1, intent);
                    finish();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Shows the labels as a plain list; the listener receives the tapped position as which.
     */
    private void showSelectDialog(String[] data, DialogInterface.OnClickListener OnClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setItems(data, OnClick);
        builder.create().show();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ca_login;
    }

}
