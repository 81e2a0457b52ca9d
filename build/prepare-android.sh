#!/bin/sh
# Build step of module build/libs (generate-resources), run by Maven with the module's build
# folder and the JDK: turns the AARs that Maven copied into aar-files/ into what a plain Java
# build and Robolectric can use.
#  - the classes of every AAR go into classes/, the module's jar on the app's class path;
#  - Debian's aapt compiles src/main/res with the AARs' res against API 29 framework-res,
#    writing R for the app and every library package and the resource package app.ap_;
#  - test-config/com/android/tools/test_config.properties points Robolectric at app.ap_;
#  - the native tunnel stand-in (stubs/native) is built into native/libjusprog.so.
set -e
B="$1"
JDK="$2"
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$B/aar" "$B/generated-sources/r"
mkdir -p "$B/aar" "$B/classes" "$B/generated-sources/r" "$B/native" "$B/test-config/com/android/tools"

RES=""
PACKAGES=""
for a in "$B"/aar-files/*.aar; do
    n=$(basename "$a" .aar)
    mkdir -p "$B/aar/$n"
    (cd "$B/aar/$n" && unzip -q -o "$a")
    if [ -f "$B/aar/$n/classes.jar" ]; then
        (cd "$B/classes" && unzip -q -o "$B/aar/$n/classes.jar")
    fi
    if [ -d "$B/aar/$n/res" ] && [ -n "$(ls -A "$B/aar/$n/res")" ]; then
        RES="$RES -S $B/aar/$n/res"
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/aar/$n/AndroidManifest.xml" | head -n 1)
        PACKAGES="$PACKAGES${PACKAGES:+:}$p"
    fi
done
rm -rf "$B/classes/META-INF"

aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" \
    -S "$ROOT/src/main/res" $RES -I "$FRAMEWORK" -J "$B/generated-sources/r" \
    --extra-packages "$PACKAGES" -F "$B/app.ap_"

cat > "$B/test-config/com/android/tools/test_config.properties" <<CONF
android_resource_apk=$B/app.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_custom_package=ralvivex.android
CONF

if [ -f "$ROOT/stubs/native/jusprog.c" ]; then
    gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" \
        "$ROOT/stubs/native/jusprog.c" -o "$B/native/libjusprog.so"
fi
