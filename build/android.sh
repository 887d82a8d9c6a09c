#!/usr/bin/env bash
# Android part of the build (run by Maven in generate-sources): unpacks the support-library .aar
# files that maven-dependency-plugin copied to target/aars, makes R and a resource apk with aapt,
# and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-res

unpack() { # aar, classes folder
    local aar=$1 out=$2 tmp
    tmp=$(mktemp -d)
    unzip -q -o "$aar" -d "$tmp"
    [ -f "$tmp/classes.jar" ] && unzip -q -o "$tmp/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null
    for jar in "$tmp"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null; done
    echo "$tmp"
}

res_args=() packages=()
for aar in $T/aars/main/*.aar; do
    name=$(basename "$aar" .aar)
    tmp=$(unpack "$aar" $T/classes)
    if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
        rm -rf "$T/aar-res/$name" && mv "$tmp/res" "$T/aar-res/$name"
        res_args+=(-S "$T/aar-res/$name")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -n 1)")
    fi
    rm -rf "$tmp"
done
for aar in $T/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] && continue
    rm -rf "$(unpack "$aar" $T/test-classes)"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I $FRAMEWORK --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
# The app keeps its own hand-written Manifest class.
rm -f $T/generated-sources/r/com/sydavo/checkit/Manifest.java

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.sydavo.checkit
PROPS
