#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the support library's AARs onto the class paths,
# then Debian's aapt makes R.java and the resources APK that Robolectric loads.
# Arguments: the project folder, the build folder.
set -euo pipefail
base=$1; target=$2
cd "$target"
unpack() { # AAR folder, class folder
    for aar in "$1"/*.aar; do
        d=aar/$(basename "$aar" .aar)
        if [ "$d" -nt "$aar" ]; then continue; fi # unpacked by an earlier build
        mkdir -p "$d"; unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
}
mkdir -p classes test-classes generated-sources/r test-classes/com/android/tools
unpack aars classes
unpack test-aars test-classes
res=()
for r in aar/com.android.support.*/res; do res+=(-S "$r"); done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
    --extra-packages android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:android.support.transition:android.support.v7.cardview:android.support.mediacompat \
    -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=synergy.android.parceltracking
PROPS
