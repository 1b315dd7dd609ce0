package com.valsaro.metrorbt;

import java.util.Date;

/**
 * Build facts shown to the user. The build is made with Maven, which does not generate this
 * class, so the values are kept here and updated with the build.
 */
public final class BuildConfig {

    /**
     * When this build was made (milliseconds since the epoch, UTC); HelpActivity shows it as
     * yyyy.MM.dd on the version line.
     */
    public static final long BUILD_TIMESTAMP = 1797480174063L;

    public static final Date BUILD_TIME = new Date(BUILD_TIMESTAMP);

    private BuildConfig() {
    }
}
