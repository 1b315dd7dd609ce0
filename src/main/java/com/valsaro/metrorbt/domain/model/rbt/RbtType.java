/*
 * Rbt categories, each paired with the upper-case name used in its text form.
 */
package com.valsaro.metrorbt.domain.model.rbt;

public enum RbtType
{
    Unknown("UNKNOWN"),
    Music("MUSIC"),
    Status("STATUS"),
    Jukebox("JUKEBOX"),
    Ugc("UGC"),
    Shuffle("SHUFFLE"),
    System("SYSTEM");

    private String mName;

    RbtType(String _name)
    {
        mName = _name;
    }

    @Override
    public String toString()
    {
        return mName;
    }

    /**
     * Matches the exact, case-sensitive text name, not the constant name: "MUSIC" gives Music,
     * while "Music" or null gives Unknown.
     */
    public static RbtType parse(String name)
    {
        if (name == null)
            return Unknown;

        RbtType value = Unknown;

        for (RbtType type : values())
        {
            if (name.equals(type.mName))
            {
                value = type;
                break;
            }
        }

        return value;
    }
}
