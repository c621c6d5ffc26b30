/*
 * Uploads a local image to LeanCloud under a random name that keeps the path's extension. The
 * upload is tagged with the image's pixel width and height, read without decoding the pixels. The
 * observer receives the saved file.
 */
package com.prirolor.quehua.a_service;

import android.graphics.BitmapFactory;

import cn.leancloud.AVFile;

import io.reactivex.Observer;

import java.io.File;
import java.util.UUID;

public class FileService {

    private static FileService instance = new FileService();
    private FileService(){}
    public synchronized static FileService getInstance(){
        return instance;
    }

    public void save(String path, Observer<AVFile> observer){
        // The extension is the text after the last dot: "/sdcard/a.jpg" gives "jpg", so the upload
        // is named "<uuid>.jpg".
        String[] strings = path.split("\\.");
        String typeString = strings[strings.length-1];
        File file = new File(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // read only the image dimensions, without decoding the pixels
        options.inJustDecodeBounds = true;
        // If decoding fails, Android sets outWidth and outHeight to -1, and those values are
        // stored as metadata.
        BitmapFactory.decodeFile(path,options);
        int height = options.outHeight;
        int width = options.outWidth;

        String name = UUID.randomUUID().toString()+"."+typeString;
        AVFile avFile = new AVFile(name, file);
        avFile.addMetaData("width", width);
        avFile.addMetaData("height",height);
        avFile.saveInBackground().subscribe(observer);
    }
}
