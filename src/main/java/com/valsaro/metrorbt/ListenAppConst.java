/*
 * Collects shared constants: millisecond durations under Time and dp or sp sizes under Size, each
 * created once when its nested class loads.
 */
package com.valsaro.metrorbt;

import com.valsaro.metrorbt.foundation.unit.IUnit;
import com.valsaro.metrorbt.foundation.unit.Unit;

public abstract class ListenAppConst {
    public static final int PEOPLE = 1;

    public static abstract class Time {
        public static final int _30_SECONDS = 30000;
        public static final int _5_SECONDS = 5000;
        public static final int _3_SECONDS = 3000;
        public static final int _2_SECONDS = 2000;
        public static final int _1_SECONDS = 1000;
        public static final int _500_MILLI_SECONDS = 500;
        /**
         * A one-second multiplier in milliseconds, so 5 * SECONDS gives 5000, the same as
         * _5_SECONDS.
         */
        public static final int SECONDS = 1000;
        /**
         * Holds 7 rather than a millisecond count, so it does not combine with the fields above
         * the way SECONDS does.
         */
        public static final int WEEKS = 7;
    }

    public static abstract class Size {
        public static final IUnit _100_DP = Unit.defineDP(100);
        public static final IUnit _80_DP = Unit.defineDP(80);
        public static final IUnit _70_DP = Unit.defineDP(70);
        public static final IUnit _60_DP = Unit.defineDP(60);
        public static final IUnit _35_SP = Unit.defineSP(35);
        public static final IUnit _15_SP = Unit.defineSP(15);
    }
}
