#!/bin/bash
# Unpacks the support-library AARs onto the class path and links the app's resources with
# Debian's aapt: R for the app and for each library package, and the resources apk that
# Robolectric reads (target/efamily.ap_). Run by Maven in generate-sources.
set -e
T=${1:-target}
rm -rf $T/aar-x && mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/r
res=() pkgs=()
for dir in aars test-aars; do
  out=$T/classes; [ $dir = test-aars ] && out=$T/test-classes
  for a in $T/$dir/*.aar; do
    [ -e "$a" ] || continue
    x=$T/aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -e "$j" ] && unzip -qo "$j" -d $out
    done
    if [ $dir = aars ]; then
      [ -d "$x/res" ] && res+=(-S "$x/res")
      pkgs+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J $T/generated-sources/r -F $T/efamily.ap_
