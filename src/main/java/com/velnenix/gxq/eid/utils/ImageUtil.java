/*
 * Shrinks bitmaps so their full-quality JPEG stays near a size limit, and can save a bitmap as a
 * JPEG in the cache directory. A single lazily created instance is shared.
 */
package com.velnenix.gxq.eid.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 上传前压缩图片：按 JPEG 大小（KB）等比缩小，另可存成缓存文件。
 */
public class ImageUtil {
    /** 人脸图片默认上限（KB） */
    public static final double DEFAULT_MAX_SIZE = 100;

    private static ImageUtil instance;

    /**
     * synchronized keeps two threads from each creating an instance.
     */
    public static synchronized ImageUtil getInstance() {
        if (instance == null) {
            instance = new ImageUtil();
        }
        return instance;
    }

    public Bitmap imageZoom(Bitmap bitmap) {
        return imageZoom(bitmap, DEFAULT_MAX_SIZE);
    }

    /** JPEG（质量 100）超过 maxSize KB 时，宽高按面积比缩小 */
    public Bitmap imageZoom(Bitmap bitmap, double maxSize) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The size is measured by actually compressing at quality 100, as the upload would.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        double kb = baos.size() / 1024.0;
        if (kb > maxSize) {
            // JPEG size grows roughly with area, so each side is divided by the square root. For
            // example, 400 KB against 100 gives ratio 2, and 1000x800 becomes 500x400.
            double ratio = Math.sqrt(kb / maxSize);
            return zoomImage(bitmap, bitmap.getWidth() / ratio, bitmap.getHeight() / ratio);
        }
        // Bitmaps within the limit come back as the same instance, not a copy.
        return bitmap;
    }

    public Bitmap zoomImage(Bitmap bitmap, double newWidth, double newHeight) {
        Matrix matrix = new Matrix();
        matrix.postScale((float) (newWidth / bitmap.getWidth()), (float) (newHeight / bitmap.getHeight()));
        // The last argument turns on filtering so the scaled image is smoothed.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** 存成缓存目录下的 JPEG 文件，失败时返回 null */
    public File getFile(Context context, Bitmap bitmap) {
        // The timestamp name keeps files from colliding. Nothing here deletes them later.
        File file = new File(context.getCacheDir(), "img_" + System.currentTimeMillis() + ".jpg");
        // try-with-resources closes the stream even if compress throws.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            return file;
        } catch (IOException e) {
            return null;
        }
    }
}
