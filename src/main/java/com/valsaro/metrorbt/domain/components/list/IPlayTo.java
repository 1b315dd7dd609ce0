/*
 * A play-to target (a group, a person or others) with a phone number or group id, a title, an
 * image drawn into an ImageView, and per-status and auto-holiday play flags.
 */
package com.valsaro.metrorbt.domain.components.list;

import android.widget.ImageView;

import com.valsaro.metrorbt.domain.components.api.StatusType;

public interface IPlayTo {
	enum TYPE {GROUP, PEOPLE, OTHERS}
	
	boolean isAutoHolidayEnabled();
	
	boolean isStatusPlayEnabled(StatusType type);
	
	String getPhoneNumberOrGroupId();
	
	String getTitle();
	
	void drawImage(ImageView view);
	
	TYPE getType();
	
	void setAutoHolidayEnabled(boolean enabled);
	
	void setStatusPlayEnabled(StatusType type, boolean enabled);
}
