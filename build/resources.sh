#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars, puts their classes on the
# class paths, and runs Debian's aapt over the app's and the libraries' resources: it writes R for
# the app and each library and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

unpack_classes() { # aar, destination
    local tmp="$T/aar/tmp"
    rm -rf "$tmp" && mkdir -p "$tmp"
    unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    rm -rf "$tmp"
}

res_args=(-S src/main/res)
packages=()
for aar in "$T"/aars/main/*.aar; do
    name=$(basename "$aar" .aar)
    unpack_classes "$aar" "$T/classes"
    dir="$T/aar/$name"
    unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    [ -d "$dir/res" ] || continue
    # aapt 10 takes neither <id name=".."/> in values, format= on android: attrs of a
    # declare-styleable, nor an @id/ that names an id declared further down the file.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
        's/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g; s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g; s/<attr\s+format="[^"]*"\s+(name="android:[^"]+")/<attr $1/g' {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")")
done
for aar in "$T"/aars/all/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] || unpack_classes "$aar" "$T/test-classes"
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$FRAMEWORK" \
    --min-sdk-version 26 --target-sdk-version 30 \
    --custom-package com.caltetor.mindfulpauseandroid \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.caltetor.mindfulpauseandroid
PROPS
