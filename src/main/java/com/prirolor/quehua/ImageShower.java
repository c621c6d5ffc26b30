/*
 * Shows one image full screen in a pinch-zoom view, loaded through Universal Image Loader from the
 * "imageUrl" intent extra. A tap on the image, or any touch the views pass up to the activity,
 * closes the screen. When the "isDestroyable" extra is true, a countdown is built in onCreate but
 * started only from the load listener once the image is shown. It writes the remaining seconds
 * into the count-down text and closes the screen when it ends. Otherwise the image loads with no
 * listener and stays until touched.
 */
package com.prirolor.quehua;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.prirolor.quehua.third_party.PinchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ImageShower extends Activity {
    private PinchImageView imageView;
    /**
     * This is read once from the intent and picks between the timed loading path and the plain
     * one.
     */
    private Boolean isDestroyable = false;
    private boolean ifCircle;
    private CountDownTimer timer;
    private TextView countDownView;
    /**
     * Caches in memory and on disk, and applies the photo's EXIF orientation when decoding.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();
    /**
     * Uses the same caching, but its displayer draws the bitmap as a circle with a zero-width
     * white border.
     */
    DisplayImageOptions circleOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new CircleBitmapDisplayer(Color.WHITE, 0))
            .build();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate to apply to this window.
        setTheme(R.style.ImageScale);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageshower);
        imageView = findViewById(R.id.image_of_image_shower);
        countDownView = findViewById(R.id.count_down_text);
        Intent intent = getIntent();
        String imageUrl = intent.getStringExtra("imageUrl");
        isDestroyable = intent.getBooleanExtra("isDestroyable",false);
        // The image fills the screen, so a tap on it is the usual way to close.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (isDestroyable == true) {
           // Ticks fall near 5100, 4100, 3100, 2100 and 1100 ms. Integer division by 1000 shows 5,
           // 4, 3, 2, 1, and then onFinish closes the screen.
           timer = new CountDownTimer(5100,1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // The cast and the division both truncate, so for example 4099 ms reads as 4.
                    int i = (int) millisUntilFinished;
                    i = i / 1000;
                    countDownView.setText(""+ i);
                }

                @Override
                public void onFinish() {
                    finish();
                }
            };
            ImageLoader.getInstance().displayImage(imageUrl, imageView, options, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                // On failure the timer is never started, so the countdown text stays unchanged and
                // the screen stays open until touched.
                @Override
                public void onLoadingFailed(String imageUri, View view,
                                            FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view,
                                              Bitmap loadedImage) {
                    // the countdown only starts once the image is shown
                    if (timer != null) {
                        timer.start();
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }else{
            // No listener is attached here, so the countdown text is never written on this path.
            ImageLoader.getInstance().displayImage(imageUrl, imageView, options);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes the touch. The first event no view handles, even the initial
        // press, closes the screen.
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
