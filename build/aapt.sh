#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars: their classes go on the class path (target/classes, or
# target/test-classes for test-only AARs), their res are compiled with the app's by Debian's aapt into R.java
# for every package and into target/resources.ap_, which Robolectric loads (test_config.properties).
set -e
cd "$(dirname "$0")/.."
T=target; OUT=$T/generated-sources/aapt
mkdir -p $T/classes $T/test-classes/com/android/tools $OUT $T/aar
RES=(); PKGS=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    dest=$T/classes; case $name in monitor-*) dest=$T/test-classes;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d $dest -x 'META-INF/*'
    done
  fi
  case $name in monitor-*) continue;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES+=(-S "$dir/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $OUT -F $T/resources.ap_ --extra-packages "$EXTRA"
B=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$B/$T/resources.ap_
android_merged_assets=$B/src/main/assets
android_custom_package=com.alvotro.torba
P
