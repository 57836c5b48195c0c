#!/bin/bash
# Unpacks the AAR dependencies, puts their classes beside the app's compiled classes, and links the
# app's resources with those of every AAR through Debian's aapt: R sources for the compile and a
# resource apk that Robolectric reads. Usage: build-res.sh <build directory>
set -euo pipefail
out="$1"
base="$(cd "$(dirname "$0")" && pwd)"
unpacked="$out/aar-unpacked"
gen="$out/generated-sources/r"
mkdir -p "$unpacked" "$out/classes"
rm -rf "$gen" && mkdir -p "$gen"

res_args=()
packages="com.huawei.hms.ads.fat"
for aar in "$out"/aars/*.aar; do
    dir="$unpacked/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        # aapt v1 rejects three forms of the newer resource compiler: rewrite them in the copy.
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's/<id name=/<item type="id" name=/g' \
                -e 's/(<attr name="android:[^"]*")[^>]*format="[^"]*"/\1/g' \
                -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' {} +
            find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
        fi
        if [ -f "$dir/classes.jar" ]; then
            unzip -q -o "$dir/classes.jar" -d "$out/classes"
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$package" ]; then
        packages="$packages:$package"
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$packages" \
    -J "$gen" -F "$out/resources.ap_"
