#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/, puts their classes on the class path, and runs
# aapt to make R (for the app and each library package) and the resources apk that Robolectric loads.
set -e
cd "$(dirname "$0")/../target"
unpack() { # <folder of AARs> <class folder>
    for aar in "$1"/*.aar; do
        dir=aar/$(basename "$aar" .aar)
        mkdir -p "$dir" "$2"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ ! -f "$jar" ] || unzip -qo "$jar" -d "$2"
        done
        if [ "$2" = classes ]; then
            [ ! -d "$dir/res" ] || res="$res -S $dir/res"
            packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
        fi
    done
}
unpack aars classes
unpack test-aars test-classes
mkdir -p generated-sources/r test-classes/com/android/tools
manifest=$PWD/../src/main/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M "$manifest" -I /usr/share/android-framework-res/framework-res.apk \
    -S ../src/main/res $res --extra-packages "${packages#:}" -J generated-sources/r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=eu.pelvivo.shareloc\n' \
    "$manifest" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
