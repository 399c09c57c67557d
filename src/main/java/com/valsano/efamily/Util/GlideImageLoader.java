/*
 * Lets the image picker show local images through Glide. The picker's width and height are
 * ignored, and Glide sizes the image to the ImageView instead.
 */
package com.valsano.efamily.Util;

import android.app.Activity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lzy.imagepicker.loader.ImageLoader;

import java.io.File;

//图片选择器用Glide加载图片
public class GlideImageLoader implements ImageLoader {

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
        // Wrapping the path in a File makes Glide read it from local storage.
        Glide.with(activity)
                .load(new File(path))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView);
    }
}
