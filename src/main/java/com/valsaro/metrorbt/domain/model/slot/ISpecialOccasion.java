/*
 * A date given as month and day that cannot be changed through this interface, plus a tone and an
 * on/off flag that can.
 */
package com.valsaro.metrorbt.domain.model.slot;

import com.valsaro.metrorbt.domain.model.rbt.IRbt;

public interface ISpecialOccasion {
    int getMonth();
    int getDay();
    void setRbt(IRbt rbt);
    IRbt getRbt();
    void setEnabled(boolean enabled);
    boolean isEnabled();

}
