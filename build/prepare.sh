#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks each AAR that Maven resolved (its classes.jar onto the
# class path, its res for aapt), then runs one aapt package over the app's and the AARs' resources, making
# the R classes and the resource apk that Robolectric loads (named in test_config.properties).
# Called by the exec plugin in pom.xml after the dependency plugin has copied the AARs to target/aars.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
aars=target/aar
gen=target/generated-sources/r
rm -rf "$aars" "$gen"
mkdir -p "$aars" "$gen" target/classes target/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=()
for f in target/aars/*.aar; do
    d=$aars/$(basename "$f" .aar)
    mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    classes=target/classes
    [[ $f == */monitor-* ]] && classes=target/test-classes
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$classes"
    if [ -d "$d/res" ]; then
        # aapt 1 takes no <id name="..."/>
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
    fi
    pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" --custom-package com.vellalix.woongyee.hangul --extra-packages "$extra" \
    -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/target/resources.ap_
android_custom_package=com.vellalix.woongyee.hangul
PROPS
