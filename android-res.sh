#!/usr/bin/env bash
# Android resource step of the Maven build (generate-sources): unpacks the AARs that Maven copied
# to target/aar, puts their classes on the class path (target/classes, or target/test-classes for
# the test tree's androidx.test ones), and runs Debian's aapt over src/main/res, the manifest and
# the AARs' resources. It writes R.java for the app and each library package, the resource apk, and
# the test_config.properties through which Robolectric loads that apk and the manifest.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
for a in "$t"/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$a")
  case $(basename "$a") in androidx.*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  (cd "$out" && jar xf "$d/classes.jar")
  [[ $out == */test-classes ]] && continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/app.apk"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/app.apk" "$PWD/src/main/AndroidManifest.xml" \
  > "$t/test-classes/com/android/tools/test_config.properties"
