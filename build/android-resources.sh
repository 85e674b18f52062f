#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path and makes R for the app
# and every library package with Debian's aapt, plus the resource apk that Robolectric reads.
set -euo pipefail
target=$1 out=$2
base=$(cd "$(dirname "$0")/.." && pwd)
unpack() { # $1: folder of AARs, $2: classes folder
  mkdir -p "$2"
  for aar in "$target/aars/$(basename "$1")"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar/$(basename "$1")/$(basename "$aar" .aar)"
    [ -d "$dir" ] && continue
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    # Debian's aapt predates these aapt2-only forms.
    if [ -d "$dir/res" ]; then
      { grep -rl --include='*.xml' -e '<id name=' -e 'android:lStar' "$dir/res" || true; } | while read -r f; do
        sed -i -e 's/<id name=/<item type="id" name=/g' \
               -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' "$f"
      done
    fi
  done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

res=(-S "$base/src/main/res")
packages=()
for dir in "$target"/aar/main/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
assets="$base/src/main/assets"
[ -d "$assets" ] || { assets="$target/assets"; mkdir -p "$assets"; }
mkdir -p "$out"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$assets" \
  -J "$out" -F "$target/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
