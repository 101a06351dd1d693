#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the aars that Maven copied to target/aars,
# puts their classes on the classpath, and makes R and the resource apk with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
t="$PWD/target"
rm -rf "$t/aar"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

# unpack_classes AAR DIR: unzips AAR into target/aar/<name> and its classes.jar into DIR
unpack_classes() {
    local d="$t/aar/$(basename "$1" .aar)"
    mkdir -p "$d"
    unzip -qo "$1" -d "$d"
    unzip -qo "$d/classes.jar" -d "$2"
}

res=() packages=()
for f in "$t"/aars/main/*.aar; do
    unpack_classes "$f" "$t/classes"
    d="$t/aar/$(basename "$f" .aar)"
    [ -d "$d/res" ] && res+=(-S "$d/res")
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
for f in "$t"/aars/test/*.aar; do
    [ -f "$t/aars/main/$(basename "$f")" ] || unpack_classes "$f" "$t/test-classes"
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    -A src/main/assets \
    -J "$t/generated-sources/r" \
    -F "$t/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

# Robolectric's binary resource mode reads the app's manifest, resources and package from here.
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.briravio.callnote
EOF
