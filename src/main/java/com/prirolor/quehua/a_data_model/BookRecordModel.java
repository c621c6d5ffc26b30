/*
 * Holds a reading record: its day, last read date, a day count read as an int, and the linked
 * user, wrapped only when the pointer is present.
 */
package com.prirolor.quehua.a_data_model;

import cn.leancloud.AVObject;

import java.util.Date;

public class BookRecordModel extends DataModel {

    public Date dayDate;
    public Date lastReadDate;
    public UserModel user;
    public int numberOfDay;

    public BookRecordModel(AVObject object) {
        super(object);

        this.dayDate = object.getDate("dayDate");
        this.lastReadDate = object.getDate("lastReadDate");
        AVObject userAVObject = object.getAVObject("user");
        if(userAVObject != null) { this.user = new UserModel(userAVObject); }
        this.numberOfDay = object.getInt("numberOfDay");

    }
}
