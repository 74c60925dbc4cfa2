#!/usr/bin/env bash
# Unpacks the AAR and apklib dependencies that maven-dependency-plugin copied to target/aar, puts their
# classes on the class path (target/classes), and runs aapt over the app's and the libraries' resources
# to write R for the app and every library package. Run by maven-antrun-plugin in generate-sources.
set -euo pipefail
root=$(pwd)
t="$root/target"
manifest="$root/src/main/AndroidManifest.xml"
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/generated-sources/apklib" "$t/test-classes/com/android/tools" "$t/unpacked"
res_args=(-S "$root/src/main/res")
pkgs=()
for f in "$t"/aar/*.aar "$t"/aar/*.apklib; do
  [ -e "$f" ] || continue
  name=$(basename "$f"); dir="$t/unpacked/${name%.*}"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -q -o "$f" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
      # unzip exits 11 when the jar has no META-INF entry to leave out
      unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$t/classes" || [ $? -eq 11 ]
    fi
    # Of the apklib's sources only CirclePageIndicator (and its interface) is used; the rest no longer
    # builds against the current framework.
    if [ -d "$dir/src" ]; then
      mkdir -p "$t/generated-sources/apklib/com/viewpagerindicator"
      cp "$dir"/src/com/viewpagerindicator/{CirclePageIndicator,PageIndicator}.java "$t/generated-sources/apklib/com/viewpagerindicator/"
    fi
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  if [ -f "$dir/AndroidManifest.xml" ]; then
    p=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
# SimpleExoPlayerView (in the tree, built with the app) reads its layout and styleable from this R.
pkgs+=(com.google.android.exoplayer2)
extra=$(IFS=:; echo "${pkgs[*]}")
# AARs that only the tests use (Robolectric's androidx.test): classes onto the test class path.
for f in "$t"/aar-test/*.aar; do
  [ -e "$f" ] && [ ! -e "$t/aar/$(basename "$f")" ] || continue
  unzip -q -o -p "$f" classes.jar > "$t/unpacked/test.jar"
  unzip -q -o "$t/unpacked/test.jar" -x 'META-INF/*' -d "$t/test-classes" || [ $? -eq 11 ]
done
aapt package -f -m --auto-add-overlay -M "$manifest" "${res_args[@]}" \
  -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
app_pkg=$(grep -o 'package="[^"]*"' "$manifest" | head -1 | cut -d'"' -f2)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$t/resources.ap_
android_merged_manifest=$manifest
android_merged_assets=$root/src/main/assets
android_custom_package=$app_pkg
P
