/*
 * Adapts Glide to the EasyPhotos ImageEngine interface, so the picker loads photos, GIFs and
 * cached bitmaps through Glide. A single lazily created instance is shared through getInstance.
 */
package com.velnenix.gxq.ca.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.huantansheng.easyphotos.engine.ImageEngine;

import java.util.concurrent.ExecutionException;

public class GlideEngine implements ImageEngine {
    private GlideEngine() {

    }

    private static GlideEngine instance;

    public static GlideEngine getInstance() {
        // The null check is repeated inside the lock so that two threads racing past the first
        // check still create only one instance.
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
        Glide.with(context)
                .load(photo)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);
    }

    //动图加载为Bitmap
    @Override
    public void loadGifAsBitmap(Context context, String gifUrl, ImageView imageView) {
        // asBitmap decodes a single still frame, so animated images are shown without animation.
        Glide.with(context)
                .asBitmap()
                .load(gifUrl)
                .into(imageView);
    }

    //动图加载为Gif
    @Override
    public void loadGif(Context context, String gifUrl, ImageView imageView) {
        Glide.with(context)
                .asGif()
                .load(gifUrl)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);
    }

    @Override
    public Bitmap getCacheBitmap(Context context, String url, int width, int height) throws InterruptedException, ExecutionException {
        // submit(...).get() blocks the calling thread until the bitmap is loaded at the given
        // width and height, so it must not run on the main thread.
        return (Bitmap) Glide.with(context)
                .asBitmap().load(url)
                .submit(width, height)
                .get();
    }
}
