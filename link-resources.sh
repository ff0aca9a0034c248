#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to $1/aars (runtime) and $1/test-aars (test only), puts their
# classes beside the compiled ones (the test-only ones in $1/test-aar-classes, which surefire adds
# to its class path), and links the app's resources with Debian's aapt into
# $1/resources.ap_ and the library R classes into $1/generated-sources/r. The committed R.java is
# used as it is: src/main/res/values/public.xml keeps its ids.
set -euo pipefail
out=$1
cd "$(dirname "$0")"
rm -rf "$out/aar" "$out/test-aar-classes" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/test-aar-classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
unpack() { # aar, destination of its classes
  local d="$out/aar/$(basename "$1" .aar)"
  unzip -qo "$1" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  return 0
}
for f in "$out"/test-aars/*.aar; do unpack "$f" "$out/test-aar-classes"; done
ress=() pkgs=()
for f in "$out"/aars/*.aar; do
  unpack "$f" "$out/classes"
  d="$out/aar/$(basename "$f" .aar)"
  [ -d "$d/res" ] || continue
  # aapt v1 rejects three things in these AARs
  find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
  find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
  find "$d/res" -name '*.xml' -path '*/layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  case $(basename "$f") in
    material-*) ress=("-S" "$d/res" "${ress[@]}") ;;
    *) ress+=("-S" "$d/res") ;;
  esac
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  [ "$pkg" != com.google.android.material ] && [ -s "$d/R.txt" ] && pkgs+=("$pkg")
done
# the first -S that defines a name wins: the app, then material, then appcompat and the rest
order=() late=()
for ((i = 1; i < ${#ress[@]}; i += 2)); do
  case ${ress[$i]} in
    */material-*|*/appcompat-*) order+=("-S" "${ress[$i]}") ;;
    *) late+=("-S" "${ress[$i]}") ;;
  esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${order[@]}" "${late[@]}" \
  -J "$out/generated-sources/r" --custom-package com.google.android.material \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.obrodor.bms
PROPS
