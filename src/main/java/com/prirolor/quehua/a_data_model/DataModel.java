package com.prirolor.quehua.a_data_model;

import cn.leancloud.AVObject;

import java.io.Serializable;
import java.util.Date;

/**
 * Base of every model. Models travel between screens as intent extras, so they are Serializable.
 * objectId, createdAt and updatedAt come from the stored object (an AVFile is one too); a model
 * built locally with null leaves them empty until the server copy is known.
 */
public class DataModel implements Serializable {

    public String objectId;
    public Date createdAt;
    public Date updatedAt;

    public DataModel(AVObject object) {
        if (object != null) {
            this.objectId = object.getObjectId();
            this.createdAt = object.getCreatedAt();
            this.updatedAt = object.getUpdatedAt();
        }
    }

    public String getObjectId() {
        return objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }
}
