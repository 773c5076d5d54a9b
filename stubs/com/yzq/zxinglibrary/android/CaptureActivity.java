// Stand-in for yzq zxinglibrary's scanner (com.yzq.zxinglibrary.android.CaptureActivity), which is not
// served. There is no camera preview: it decodes the QR code in a picture (the intent's data Uri, or one
// chosen with the "选择图片" button) with zxing core and returns the text in extra "codedContent".
package com.yzq.zxinglibrary.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.yzq.zxinglibrary.common.Constant;

import java.io.InputStream;

public class CaptureActivity extends Activity {
    private static final int REQUEST_PICTURE = 1;
    private TextView tip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The library's CaptureActivity reads its scan settings from a ZxingConfig passed in the
        // intent. This stub ignores every extra and uses only the intent's data Uri.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        tip = new TextView(this);
        tip.setText("将二维码图片选入即可识别");
        Button pick = new Button(this);
        pick.setText("选择图片");
        pick.setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICTURE));
        root.addView(tip);
        root.addView(pick);
        setContentView(root);
        if (getIntent().getData() != null) {
            decode(getIntent().getData());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            decode(data.getData());
        }
    }

    private void decode(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            String text = decodeBitmap(bitmap);
            setResult(RESULT_OK, new Intent().putExtra(Constant.CODED_CONTENT, text));
            finish();
        } catch (Exception e) {
            tip.setText("未发现二维码");
        }
    }

    public static String decodeBitmap(Bitmap bitmap) throws NotFoundException {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        return new MultiFormatReader().decode(binary).getText();
    }
}
