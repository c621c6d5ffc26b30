/*
 * Builds a user profile from a LeanCloud AVObject: plain profile fields, follow counts from a
 * nested "interactCounts" object, three avatar thumbnail URLs, and image-loader options for a
 * round avatar. The constructor calls update once. updateUserFile can be called again later to
 * replace the avatar URLs, and users maps a list of records to models in order.
 */
package com.prirolor.quehua.a_data_model;

import android.graphics.Color;
import android.util.Log;

import cn.leancloud.AVFile;
import cn.leancloud.AVObject;
import cn.leancloud.AVUser;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserModel extends DataModel {

    private static final String TAG = "===UserModel";

    /**
     * Widths passed to FileModel.thumbnailUrl for the small, middle and big avatar URLs.
     */
    static Double smallAvatarWidth = 80.0;
    static Double middleAvatarWidth = 200.0;
    static Double bigAvatarWidth = 800.0;

    public String nickname;
    public Date birthday;
    public Integer gender;
    public String avatarUrl;
    public String smallAvatarUrl;
    public String bigAvatarUrl;
    public String middleAvatarUrl;
    public String deviceId;
    /**
     * Marked transient, as is options, so Java serialization skips the LeanCloud user and the
     * loader options.
     */
    public transient AVUser lcUser;
    public String aboutMe;
    public int followeeCount;
    public int followerCount;
    public Integer userType;

    public transient DisplayImageOptions options;

    public UserModel(AVObject object){
        super(object);
        update(object);
    }

    private void update(AVObject object) {
        this.nickname = object.getString("nickname");
        this.avatarUrl = object.getString("avatarUrl");
        this.birthday = object.getDate("birthday");
        this.gender = object.getInt("gender");
        this.deviceId = object.getString("deviceId");
        this.userType = object.getInt("type");
        this.lcUser = (AVUser) object.getAVObject("lcUser");
        this.aboutMe = object.getString("aboutMe");
        // Without an avatar file the three thumbnail URLs stay null; avatarUrl is read separately.
        if(object.getAVFile("avatarFile") != null){
            updateUserFile(object.getAVFile("avatarFile"));
        }else{
            Log.d(TAG, "update: avatarFile is null");
        }
        // Without interactCounts both counts keep the int default of 0.
        if(object.getAVObject("interactCounts") != null){
            this.followeeCount = object.getAVObject("interactCounts").getInt("followeeCount");
            this.followerCount = object.getAVObject("interactCounts").getInt("followerCount");
        }
        // Shows avatars cropped to a circle with a white border of width 0, cached in memory and
        // on disk; a new options object is built for each model.
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new CircleBitmapDisplayer(Color.WHITE,0)).build();

    }

    public void updateUserFile(AVFile file){
        FileModel fileModel = new FileModel(file);
        smallAvatarUrl = fileModel.thumbnailUrl(smallAvatarWidth);
        middleAvatarUrl = fileModel.thumbnailUrl(middleAvatarWidth);
        bigAvatarUrl = fileModel.thumbnailUrl(bigAvatarWidth);
    }

    public String getAboutMe() {
        if(aboutMe != null){
            return aboutMe;
        }else{
            // Fallback text returned when the user has not written an about-me.
            return "ta还没说什么";
        }
    }

    public static List<UserModel> users(List<AVObject> avObjects){
        List<UserModel> userModels = new ArrayList<>();
        for(AVObject object: avObjects){
            userModels.add(new UserModel(object));
        }
        return userModels;
    }

}
