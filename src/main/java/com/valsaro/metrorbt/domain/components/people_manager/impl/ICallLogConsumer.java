/*
 * Callback receiving one call log row at a time: number, date, call type and duration.
 */
package com.valsaro.metrorbt.domain.components.people_manager.impl;

import java.util.Date;

public interface ICallLogConsumer {

    public void handleCallLog(String number, Date date, int type, int duration);

}
