/*
 * Shows the current user's avatar and lets them replace it. The pick button runs pickAvatar, which
 * chains three async steps: the photo picker returns one photo, FileService uploads its path, then
 * UserService sets the uploaded file as the avatar. The image view changes only after the last
 * step succeeds, and a cancel or error at any step leaves the shown image unchanged. pickAvatar is
 * static and takes its activity and view as arguments, so it does not depend on this screen's
 * state.
 */
package com.prirolor.quehua.me;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import cn.leancloud.AVFile;
import cn.leancloud.AVObject;

import com.githang.statusbar.StatusBarCompat;
import com.huantansheng.easyphotos.EasyPhotos;
import com.huantansheng.easyphotos.callback.SelectCallback;
import com.huantansheng.easyphotos.models.album.entity.Photo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirolor.quehua.R;
import com.prirolor.quehua.a_service.FileService;
import com.prirolor.quehua.a_service.UserService;
import com.prirolor.quehua.third_party.EPGlideEngine;
import com.prirolor.quehua.utils.U;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

/**
 * Shows the current user's avatar; picking a photo uploads it and makes it the new avatar.
 */
public class AvatarEditActivity extends AppCompatActivity {

    private ImageView avatarImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        StatusBarCompat.setStatusBarColor(this, Color.WHITE);
        setContentView(R.layout.activity_avatar_edit);
        avatarImage = findViewById(R.id.avatar_edit_image);
        findViewById(R.id.avatar_edit_back_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        });
        // Async: until it answers, the image view shows whatever the layout gives it.
        UserService.getInstance().getCurrentShunUser(new Observer<AVObject>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(AVObject user) {
                // Shows the user's avatarUrl field with the image options from U.
                ImageLoader.getInstance().displayImage(user.getString("avatarUrl"), avatarImage, U.getUserOptions());
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
        findViewById(R.id.avatar_edit_pick_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickAvatar(AvatarEditActivity.this, avatarImage);
            }
        });
    }

    /**
     * Lets the user pick one photo, uploads it and sets it as the current user's avatar, then
     * shows it in avatarImage.
     */
    public static void pickAvatar(Activity activity, final ImageView avatarImage) {
        // setCount(1) limits the album to one selection, which is why only the first photo is used
        // below.
        EasyPhotos.createAlbum(activity, false, false, EPGlideEngine.getInstance())
                .setFileProviderAuthority("com.prirolor.quehua.fileProvider")
                .setCount(1)
                .start(new SelectCallback() {
                    @Override
                    public void onResult(ArrayList<Photo> photos, boolean isOriginal) {
                        // Returns with nothing uploaded when the selection is null or empty.
                        if (photos == null || photos.isEmpty()) {
                            return;
                        }
                        // Uploads only the first photo's path; with a count of 1 there is at most
                        // one.
                        FileService.getInstance().save(photos.get(0).path, new Observer<AVFile>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                            }

                            @Override
                            public void onNext(final AVFile avFile) {
                                // The avatar is set only after the upload succeeds, using the
                                // saved file object.
                                UserService.getInstance().setAvatar(avFile, new Observer<AVObject>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {
                                    }

                                    @Override
                                    public void onNext(AVObject user) {
                                        // Shows the uploaded file's URL rather than reading it
                                        // back from the returned user.
                                        ImageLoader.getInstance().displayImage(avFile.getUrl(), avatarImage, U.getUserOptions());
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                    }

                                    @Override
                                    public void onComplete() {
                                    }
                                });
                            }

                            @Override
                            public void onError(Throwable e) {
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }
}
