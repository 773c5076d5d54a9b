/*
 * Converts between Android Bitmaps and Base64 text: bitmapToBase64 compresses the image to JPEG at
 * quality 100 and encodes the bytes, and base64ToBitmap decodes the text back to bytes and lets
 * BitmapFactory build the image.
 */
package com.velnenix.gxq.ca.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.baidu.idl.face.platform.utils.Base64Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 生成base64码的工具类
 */
public class Base64BitmapUtil {

    /*
     把bitmap转换成base64String
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        // Stays null when bitmap is null or an IOException occurs, so callers must handle a null
        // result.
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static Bitmap base64ToBitmap(String base64String) {
        // Decoding uses a different Base64 helper from encoding and passes flag 2. BitmapFactory
        // returns null when the bytes are not a readable image.
        byte[] data = Base64Utils.decode(base64String, 2);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

}
