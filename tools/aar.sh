#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes) and links the
# app's resources with theirs through Debian's aapt, writing R classes to target/generated-sources/r
# and the binary resources to target/resources.ap_ for Robolectric; also writes BuildConfig there
# with this build's time.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r
res=(-S src/main/res)
pkgs=()
for aar in $T/aar/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    if [ ! -d "$d" ]; then
        mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
        # aapt 1 does not know aapt2's <id name="x"/> shorthand
        [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*values*' \
            -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=()
[ ${#pkgs[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res[@]}" "${extra[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_
# The app's own Manifest.java declares its permission names; drop aapt's copy of that class.
rm -f $T/generated-sources/r/com/valsaro/metrorbt/Manifest.java
# Build facts shown to the user (HelpActivity shows BUILD_TIME as yyyy.MM.dd on the version line).
cat > $T/generated-sources/r/com/valsaro/metrorbt/BuildConfig.java <<EOF
package com.valsaro.metrorbt;

import java.util.Date;

/** Build facts shown to the user, written by tools/aar.sh at each build. */
public final class BuildConfig {

    /** When this build was made (milliseconds since the epoch, UTC). */
    public static final long BUILD_TIMESTAMP = $(date +%s%3N)L;

    public static final Date BUILD_TIME = new Date(BUILD_TIMESTAMP);

    private BuildConfig() {
    }
}
EOF
