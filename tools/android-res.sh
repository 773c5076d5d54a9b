#!/usr/bin/env bash
# Android build step run by Maven (generate-sources): the AARs (copied by Maven) are unpacked; their classes go on the class path
# (compile scope into target/classes; the test-only ones stay in target/aars for surefire), and Debian's
# aapt makes R (final ids) and the resources .ap_ from src/main/res and every AAR's res/.
# Robolectric finds the result through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
TEST_ONLY=" monitor espresso-idling-resource "
mkdir -p $T/aars $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res_args=(); pkgs=()
for aar in $T/aar-files/*.aar; do
  name=$(basename "$aar" .aar); d=$T/aars/$name/
  [ "$aar" -nt "$d" ] && { rm -rf "$d"; unzip -qo "$aar" -d "$d"; }
  if [[ "$TEST_ONLY" != *" $name "* ]]; then
    for jar in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$jar" ] && { unzip -qo "$jar" -x "META-INF/*" -d $T/classes 2>/dev/null || [ $? -eq 11 ]; }
    done
  fi
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    res_args+=(-S "$d"res)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
  fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I $FRAMEWORK --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.velnenix.gxq
PROPS
