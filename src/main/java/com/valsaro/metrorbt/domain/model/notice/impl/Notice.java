/*
 * Notice record whose only entry point is the create factory, which rejects any null field by
 * returning null instead of throwing. Because create guarantees that all four fields are set,
 * clone can rebuild through create and get a non-null copy. The copy holds the same String and
 * Date references.
 */
package com.valsaro.metrorbt.domain.model.notice.impl;

import com.valsaro.metrorbt.domain.model.notice.INotice;

import java.util.Date;

public class Notice implements INotice {

    private String mId;
    private String mTitle;
    private String mContent;
    private Date mTime;

    private Notice(String id,
                   String title,
                   String content,
                   Date time) {
        mId = id;
        mTitle = title;
        mContent = content;
        mTime = time;
    }

    /**
     * Returns null if any argument is null, so callers must check the result.
     */
    public static Notice create(String id,
                                String title,
                                String content,
                                Date time) {
        if (id == null ||
                title == null ||
                content == null ||
                time == null) {
            return null;
        }

        return new Notice(id, title, content, time);
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getContent() {
        return mContent;
    }

    @Override
    public Date getTime() {
        return mTime;
    }

    @Override
    public INotice clone() {
        return Notice.create(mId, mTitle, mContent, mTime);
    }
}
