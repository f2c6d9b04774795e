#!/bin/bash
# Run by exec-maven-plugin (cwd = ${project.basedir}):  tools/aapt.sh ${project.build.directory}
# Input: target/aar/{compile,test}/*.aar, put there by maven-dependency-plugin copy-dependencies.
# 1. unzips each AAR; its classes.jar + libs/*.jar -> target/classes (test-scope AARs -> target/test-classes)
# 2. aapt: src/main/res + every compile AAR's res -> R.java for the app and every library package,
#    plus target/resources.ap_ (binary resources for Robolectric)
# 3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
T=$(realpath "$1"); M=src/main/AndroidManifest.xml
pkg() { grep -o 'package="[^"]*"' "$1" | head -1 | cut -d'"' -f2; }
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES=(-S src/main/res); PKGS=()
for aar in "$T"/aar/*/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  case "$aar" in "$T"/aar/test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do   # exit 11 = jar holds only META-INF (e.g. support-v4)
    if [ -f "$j" ]; then unzip -qqo "$j" -d "$out" -x 'META-INF/*' || [ $? = 11 ]; fi
  done
  [ "$out" = "$T/classes" ] || continue
  if [ -d "$d"/res ]; then RES+=(-S "$d"/res); fi
  PKGS+=("$(pkg "$d"/AndroidManifest.xml)")
done
aapt package -f -m --auto-add-overlay -M $M "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The app's own permission class is kept in src (Manifest.java), so aapt's copy goes.
rm -f "$T/generated-sources/r/$(pkg $M | tr . /)/Manifest.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$PWD/$M
android_resource_apk=$T/resources.ap_
android_custom_package=$(pkg $M)
EOP
