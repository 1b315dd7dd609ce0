package com.valsaro.metrorbt.domain.components.current_rbt_detector;

import com.valsaro.metrorbt.domain.model.rbt.IRbt;

/*

    Find RingBackTone played for a specific person (phoneNumber), detecting what should play based on
    - active status
    - assigned people and groups
    - special occasions and holidays
    - user-defined default

 */

public interface ICurrentRbtDetector {

    /**
     * Returns null when nothing applies, not even a default tone.
     */
    IRbt findCurrentRbtByPhoneNumber(String phoneNumber);

}
