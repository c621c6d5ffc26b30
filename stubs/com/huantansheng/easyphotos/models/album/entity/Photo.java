package com.huantansheng.easyphotos.models.album.entity;

/**
 * Stand-in for EasyPhotos' Photo (the library is not served): a picked image file.
 */
public class Photo {
    public String path;

    public Photo(String path) {
        this.path = path;
    }
}
