#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven resolved (their classes into target/classes, their resources
# beside them) and builds the app's resource APK and the libraries' R classes with Debian's aapt.
set -euo pipefail
target=target
aars=$target/aar
gen=$target/generated-sources/aapt
mkdir -p "$aars" "$target/classes" "$gen"
packages=()
res_args=()
IFS=: read -r -a files < "$target/aars.txt" || true
for aar in "${files[@]}"; do
  name=$(basename "$aar" .aar)
  dir=$aars/$name
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qq -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || [ $? -eq 11 ]
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qq -o "$jar" -d "$target/classes" 2>/dev/null || [ $? -eq 11 ]; }
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 reads ids declared as <item type="id"/>, not aapt2's <id/>.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
# android:lStar (API 31) is missing from Debian's API 29 framework-res: a tiny extra "android" package declares it.
extra=$target/android-extra
mkdir -p "$extra/res/values"
cat > "$extra/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
cat > "$extra/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
aapt package -f -x -M "$extra/AndroidManifest.xml" -S "$extra/res" -F "$extra/android.ap_" 2>/dev/null
# The resource APK carries the app's assets and the stand-in FFmpeg runtime's support files.
rm -rf "$target/merged-assets"; mkdir -p "$target/merged-assets"
cp -r src/main/assets/. stubs/assets/. "$target/merged-assets/"
extra_packages=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A "$target/merged-assets" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$extra/android.ap_" \
  -F "$target/resources.ap_" -J "$gen" --extra-packages "$extra_packages" 2>&1 | grep -v -e 'entry count inconsistent' -e 'is beyond type entryCount' || true
[ -f "$target/resources.ap_" ]
# The project keeps its own R.java; aapt's copy of the app's R is left out.
rm -f "$gen/com/cyvorio/downloader/R.java"
