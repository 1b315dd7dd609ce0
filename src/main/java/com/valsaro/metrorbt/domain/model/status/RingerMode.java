/*
 * Maps ringer modes to upper-case text and back.
 */
package com.valsaro.metrorbt.domain.model.status;

public enum RingerMode {
    Unknown("UNKNOWN"),
    Silent("SILENT"),
    Vibrate("VIBRATE"),
    Sound("SOUND");

    private String mName;

    private RingerMode(String name) {
        this.mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }

    /**
     * Matches the upper-case text case-sensitively, so parse("SILENT") gives Silent while
     * parse("Silent") and parse(null) give null. parse(mode.toString()) returns mode.
     */
    public static RingerMode parse(String shortName) {
        if (shortName == null)
            return null;

        RingerMode ret = null;
        for (RingerMode rm : RingerMode.values()) {
            if (shortName.equals(rm.mName)) {
                ret = rm;
                break;
            }
        }
        return ret;
    }
}
