/*
 * Wraps a stored ban record, copying its phone number, device id and end time, and wrapping the
 * linked user in a UserModel only when one is present, so user stays null otherwise.
 */
package com.prirolor.quehua.a_data_model;

import cn.leancloud.AVObject;

import java.util.Date;

public class BanModel extends DataModel {

    public UserModel user;
    public String phoneNumber;
    public Date endTime;
    public String deviceId;

    public BanModel(AVObject object) {
        super(object);

        if(object.getAVObject("user") != null) {
            this.user = new UserModel(object.getAVObject("user"));
        }
        this.phoneNumber = object.getString("phoneNumber");
        this.deviceId = object.getString("deviceId");
        this.endTime = object.getDate("endTime");
    }
}
