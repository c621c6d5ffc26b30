/*
 * Copies a stored book record's text fields into public fields and maps lists of records to
 * models. isLiked is not read from the record; it starts false for callers to set.
 */
package com.prirolor.quehua.a_data_model;

import cn.leancloud.AVObject;

import java.util.ArrayList;
import java.util.List;

public class BookModel extends DataModel {

    public Boolean isLiked = false;
    public String imgUrl;
    public String name;
    public String intro;
    public String author;
    public String year;
    public String page;
    public String publisher;
    public String doubanUrl;

    public BookModel(AVObject object) {
        super(object);

        this.author = object.getString("author");
        this.name = object.getString("name");
        this.intro = object.getString("intro");
        this.imgUrl = object.getString("imgUrl");
        this.page = object.getString("page");
        this.publisher = object.getString("publisher");
        this.year = object.getString("year");
        this.doubanUrl = object.getString("doubanUrl");
    }

    /**
     * Returns a new list with one model per record, in input order; an empty input gives an empty
     * list.
     */
    public static List<BookModel> books(List<AVObject> objectList) {
        List<BookModel> list = new ArrayList<>();

        for (AVObject item:objectList) {
            list.add(new BookModel(item));
        }

        return list;
    }

}
