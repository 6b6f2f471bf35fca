#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the
# class path (target/classes) and makes R for the app and every AAR with Debian's aapt.
set -e
cd target
rm -rf aar generated-sources/r
mkdir -p aar classes generated-sources/r test-classes/com/android/tools
for f in aars/*.aar; do
    n=$(basename "$f" .aar)
    mkdir -p "aar/$n"
    (cd "aar/$n" && jar xf "../../$f")
done
for j in aar/*/classes.jar aar/*/libs/*.jar; do
    [ -f "$j" ] && (cd classes && jar xf "../$j")
done
rm -rf classes/META-INF
res=() pkgs=()
for d in aar/*; do
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    case "$d" in aar/androidx.*) ;; *) res+=(-S "$d/res") ;; esac
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml \
    -S ../src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/r --extra-packages "$extra" -F resources.ap_
# src/main/java/danny/key/Manifest.java is the app's one Manifest class
rm -f generated-sources/r/danny/key/Manifest.java
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml
android_custom_package=danny.key
PROPS
