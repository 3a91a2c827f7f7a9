#!/usr/bin/env bash
# Links the app's resources with the AARs' resources through Debian's aapt (see BUILD.md facts):
# writes R.java for the app and every library package, the resource package Robolectric loads,
# and unpacks the AARs' classes into target/classes.
# Usage: build/aapt.sh <target dir>
set -euo pipefail
mkdir -p "$1"
target=$(cd "$1" && pwd)
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar-res
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/generated-sources/r" "$target/classes" "$target/test-aars"

# The test-only AAR (androidx.test monitor) goes beside the test class path, not into the app.
for aar in "$target"/test-aars/*.aar; do
  [ -e "$aar" ] || continue
  unzip -p "$aar" classes.jar > "${aar%.aar}.jar"
done

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    (cd "$target/classes" && unzip -q -o "$dir/classes.jar")
  fi
  for jar in "$dir"/libs/*.jar; do
    [ -e "$jar" ] && (cd "$target/classes" && unzip -q -o "$jar")
  done
  [ -d "$dir/res" ] || continue
  # aapt v1 refuses some newer resource syntax: rewrite a copy of the AAR's res.
  find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\).*' -exec rm -rf {} +
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
  find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" \
  --extra-packages "$extra" \
  -F "$target/resources.ap_"
