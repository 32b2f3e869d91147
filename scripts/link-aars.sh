#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are copied to target/aar. Maven can put no AAR on a
# class path, so this unpacks their classes into target/classes, then links the app's resources with
# theirs through Debian's aapt: target/resources.ap_ for Robolectric, and R classes for the libraries'
# packages. The app's own R is the checked-in src/main/java/ir/obtalio/app/R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
gen=$target/generated-sources/r
rm -rf "$target/aar-res" "$gen"
mkdir -p "$gen" "$target/aar-res" "$target/classes" "$target/test-classes/com/android/tools"
packages=()
resources=()
for aar in "$target"/aar/*.aar; do
  dir=$target/aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # aapt 1 takes no <id> element in a library's values, and Android 10's framework lacks lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name=#<item type="id" name=#g' -e 's#</id>#</item>#g' -e '/android:lStar/d' {} +
    resources+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_"
rm "$gen/ir/obtalio/app/R.java"
# Robolectric reads the linked resources from this file on the test class path.
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPERTIES
