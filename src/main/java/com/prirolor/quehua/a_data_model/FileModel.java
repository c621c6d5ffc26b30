/*
 * Wraps a stored file, reading its url, MIME type and the width and height saved in its metadata,
 * and classifies the MIME type into a numeric kind. thumbnailUrl builds a square, center-cropped
 * thumbnail url from those stored dimensions.
 */
package com.prirolor.quehua.a_data_model;

import cn.leancloud.AVFile;

import java.text.DecimalFormat;
import java.util.Map;

public class FileModel extends DataModel {

    public String url;
    public Map metaData;
    public Integer width;
    public Integer height;

    public AVFile avFile;


    public Integer size;
    public String mimeType;
    public Integer fileType;


    public FileModel(AVFile avFile) {
        super(avFile);

        this.url = avFile.getUrl();
        this.metaData = avFile.getMetaData();
        // The metadata values are cast to Integer, so they must have been saved as integers, as
        // the local send constructors in the message models put them.
        this.width = (Integer) metaData.get("width");
        this.height = (Integer) metaData.get("height");
        this.mimeType = avFile.getMimeType();
        this.fileType = FileModel.getFileType(this.mimeType);

        this.avFile = avFile;
    }

    // thumbnailUrl
    public String thumbnailUrl(Double thumbnailSize) {
        // Dimensions of 1 or less are treated as 0.
        Integer picWidth = this.width>1 ? this.width:0;
        Integer picHeight = this.height>1 ? this.height:0;

        // get the smallest one
        Integer x = picWidth > picHeight ? picHeight : picWidth;

        x = Integer.parseInt(new DecimalFormat("0").format(x));

        // size
        Integer thumbnail = Integer.parseInt(new DecimalFormat("0").format(thumbnailSize));
        String operation = "?imageMogr2/auto-orient/gravity/Center/crop/" + x + "x" + x + "/thumbnail/" + thumbnail + "x" + thumbnail;

        return this.url + operation;
    }

    // GET file type
    public static Integer getFileType(String mineType) {
        if(mineType.contains("image")) {
            return 0;
        }
        else if (mineType.contains("video")) {
            return 1;
        }
        else if (mineType.contains("audio")) {
            return 2;
        }
        else {
            return 10000;
        }
    }
}
