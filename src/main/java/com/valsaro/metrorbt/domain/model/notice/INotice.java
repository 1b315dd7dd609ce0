/*
 * Read-only view of a notice with id, title, content and time, plus copying.
 */
package com.valsaro.metrorbt.domain.model.notice;

import java.util.Date;

public interface INotice {

    public String getId();

    public String getTitle();

    public String getContent();

    public Date getTime();

    public INotice clone();
}
