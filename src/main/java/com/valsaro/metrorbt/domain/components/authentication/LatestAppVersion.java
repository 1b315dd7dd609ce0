/*
 * Pair of version string and build number with no setters, created only through create, which
 * returns null instead of building an object when the version is null.
 */
package com.valsaro.metrorbt.domain.components.authentication;

public class LatestAppVersion
{
    private String mVersion;
    private int mBuild;

    private LatestAppVersion(String version, int build)
    {
        mVersion = version;
        mBuild = build;
    }

    public static LatestAppVersion create(String version, int build)
    {
        if(version == null)
        {
            return null;
        }else
        {
            return new LatestAppVersion(version, build);
        }
    }

    public String getVersion()
    {
        return mVersion;
    }

    public int getBuild()
    {
        return mBuild;
    }

    @Override
    public LatestAppVersion clone()
    {
        // clone goes through create and never returns null, because any existing instance was
        // built with a non-null version.
        return create(mVersion, mBuild);
    }
}
