/*
 * Holds the text content of a stored joke record, which GroupModel.getName uses as a fallback
 * group name.
 */
package com.prirolor.quehua.a_data_model;

import cn.leancloud.AVObject;

public class GroupJokeModel extends DataModel {

    String content;

    public GroupJokeModel(AVObject object) {
        super(object);

        this.update(object);
    }

    private void update(AVObject object) {

        this.content = object.getString("content");
    }

}
