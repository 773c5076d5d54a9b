package com.velnenix.gxq.ca.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.c_2;
import com.bumptech.glide.load.resource.b.c;
import com.huantansheng.easyphotos.b.a;

import java.util.concurrent.ExecutionException;

public class GlideEngine implements a {
    private GlideEngine() {

    }

    private static GlideEngine instance;

    public static GlideEngine getInstance() {
        if (null == instance) {
            synchronized (GlideEngine.class) {
                if (null == instance) {
                    instance = new GlideEngine();
                }
            }
        }
        return instance;
    }

    @Override
    public void loadPhoto(Context context, String photo, ImageView imageView) {
        c_2.b(context)
                .a(photo)
                .a(c.c())
                .a(imageView);
    }

    //动图加载为Bitmap
    @Override
    public void loadGifAsBitmap(Context context, String gifUrl, ImageView imageView) {
        c_2.b(context)
                .c()
                .a(gifUrl)
                .a(imageView);
    }

    //动图加载为Gif
    @Override
    public void loadGif(Context context, String gifUrl, ImageView imageView) {
        c_2.b(context)
                .d()
                .a(gifUrl)
                .a(c.c())
                .a(imageView);
    }

    @Override
    public Bitmap getCacheBitmap(Context context, String url, int width, int height) throws InterruptedException, ExecutionException {
        return (Bitmap) c_2.b(context)
                .c().a(url)
                .a(width, height)
                .get();
    }
}
