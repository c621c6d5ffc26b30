/*
 * Wraps a LeanCloud point-of-interest record: its type from the "POIType" key, an optional user,
 * an optional book and a comment.
 */
package com.prirolor.quehua.a_data_model;

import cn.leancloud.AVObject;

public class PoiModel extends DataModel {

    int poiType;
    UserModel user;
    BookModel book;
    String comment;

    public PoiModel(AVObject object){
        super(object);
        this.poiType = object.getInt("POIType");
        // user and book stay null when the record has no such pointer.
        if(object.getAVObject("user")!=null){
            this.user = new UserModel(object.getAVObject("user"));
        }
        if(object.getAVObject("book")!=null){
            this.book = new BookModel(object.getAVObject("book"));
        }
        this.comment = object.getString("comment");
    }
}
