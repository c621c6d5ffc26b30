/*
 * Lets the EasyPhotos picker draw its images through Glide: the picker calls loadPhoto and Glide
 * loads the URI into the given view. There is one shared instance, created eagerly, and the
 * private constructor keeps others from being made.
 */
package com.prirolor.quehua.third_party;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.huantansheng.easyphotos.engine.ImageEngine;

/**
 * Draws the photo picker's images through Glide.
 */
public class EPGlideEngine implements ImageEngine {

    private static EPGlideEngine instance = new EPGlideEngine();

    private EPGlideEngine() {
    }

    public static EPGlideEngine getInstance() {
        return instance;
    }

    @Override
    public void loadPhoto(Context context, Uri uri, ImageView imageView) {
        // Glide.with(context) ties the load to that context's lifecycle.
        Glide.with(context).load(uri).into(imageView);
    }
}
