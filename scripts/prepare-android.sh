#!/usr/bin/env bash
# Puts the AndroidX AAR classes on the class paths, makes R with Debian's aapt, writes Robolectric's
# test_config.properties and builds the map engine stand-in (stubs/libmain.c). Run by Maven in
# generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; U=$T/aar-unpacked; GEN=$T/generated-r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $U $GEN $T/native
pkgs=(); resdirs=()
for aar in $T/aars/*.aar; do
  d=$U/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done
    if [ -d "$d/res" ]; then
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    fi
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] && resdirs+=(-S "$d/res")
done
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf $GEN/*
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${resdirs[@]}" -A src/main/assets -I $FRAMEWORK --extra-packages "$extra" \
  -J $GEN -F $T/resources.ap_
# aapt1 knows no android:lStar; androidx.core reads this field by name.
for r in $(grep -rl 'ColorStateListItem_lStar' $GEN); do
  sed -i -E 's#(public static (final )?int ColorStateListItem_lStar ?= ?([0-9]+);)#\1 public static final int ColorStateListItem_android_lStar=\3;#' "$r"
done
javac -nowarn -d $T/classes $(find $GEN -name '*.java')
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=org.tornevio.map
PROPS
JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" -o $T/native/libmain.so stubs/libmain.c
