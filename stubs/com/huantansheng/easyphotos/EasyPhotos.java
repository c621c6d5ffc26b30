/*
 * Shows the image files of the Pictures folder in a dialog in place of the album screen that
 * EasyPhotos opens; the camera and GIF flags given to createAlbum are ignored here, so .gif files
 * are always listed and there is no camera entry, whereas the library follows those flags.
 */
package com.huantansheng.easyphotos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.huantansheng.easyphotos.callback.SelectCallback;
import com.huantansheng.easyphotos.engine.ImageEngine;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the EasyPhotos picker (the library is not served). It lists the image files of the
 * device's Pictures folder in a dialog, each with a thumbnail drawn through the given ImageEngine
 * and a check box; at most `count` can be checked. OK hands the checked files to onResult, cancel
 * calls onCancel.
 */
public class EasyPhotos {

    public static AlbumBuilder createAlbum(Activity activity, boolean isShowCamera, boolean isShowGif, ImageEngine imageEngine) {
        return new AlbumBuilder(activity, imageEngine);
    }

    public static class AlbumBuilder {
        private final Activity activity;
        private final ImageEngine imageEngine;
        private int count = 1;

        AlbumBuilder(Activity activity, ImageEngine imageEngine) {
            this.activity = activity;
            this.imageEngine = imageEngine;
        }

        /**
         * Taken for the camera, which this stand-in does not offer.
         */
        public AlbumBuilder setFileProviderAuthority(String authority) {
            return this;
        }

        public AlbumBuilder setCount(int count) {
            this.count = count;
            return this;
        }

        public void start(final SelectCallback callback) {
            final List<CheckBox> boxes = new ArrayList<>();
            final List<File> files = new ArrayList<>();
            LinearLayout list = new LinearLayout(activity);
            list.setOrientation(LinearLayout.VERTICAL);
            File[] found = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
            if (found != null) {
                Arrays.sort(found);
                for (File file : found) {
                    String name = file.getName().toLowerCase();
                    if (!file.isFile() || !name.matches(".*\\.(jpg|jpeg|png|gif|webp|bmp)")) {
                        continue;
                    }
                    LinearLayout row = new LinearLayout(activity);
                    ImageView thumbnail = new ImageView(activity);
                    row.addView(thumbnail, new LinearLayout.LayoutParams(120, 120));
                    imageEngine.loadPhoto(activity, Uri.fromFile(file), thumbnail);
                    CheckBox box = new CheckBox(activity);
                    box.setText(file.getName());
                    box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                            if (isChecked && checked(boxes).size() > count) {
                                button.setChecked(false);
                            }
                        }
                    });
                    row.addView(box);
                    list.addView(row);
                    boxes.add(box);
                    files.add(file);
                }
            }
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(list);
            new AlertDialog.Builder(activity)
                    .setTitle("选择照片")
                    .setView(scroll)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ArrayList<Photo> photos = new ArrayList<>();
                            for (int index : checked(boxes)) {
                                photos.add(new Photo(files.get(index).getAbsolutePath()));
                            }
                            // isOriginal is always false here, whereas the library reports whether
                            // the user asked for the original image.
                            callback.onResult(photos, false);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.onCancel();
                        }
                    })
                    .show();
        }

        private static List<Integer> checked(List<CheckBox> boxes) {
            List<Integer> indexes = new ArrayList<>();
            for (int i = 0; i < boxes.size(); i++) {
                if (boxes.get(i).isChecked()) {
                    indexes.add(i);
                }
            }
            return indexes;
        }
    }
}
