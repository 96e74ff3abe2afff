#!/usr/bin/env bash
# Run by Maven (generate-sources). Maven puts no AAR on a class path: this unpacks the AARs that
# copy-dependencies left in target/aar/{main,test}, puts their classes in target/classes or
# target/test-classes, and has Debian's aapt build the resource APK (target/resources.ap_) and the
# libraries' R classes from the app's resources and the main AARs' resources.
set -euo pipefail
t=target
res=(-S src/main/res)
pkgs=()
for scope in main test; do
  out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
  mkdir -p "$out"
  for aar in "$t/aar/$scope"/*.aar; do
    [ "$scope" = test ] && [ -f "$t/aar/main/${aar##*/}" ] && continue
    d=$t/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
    [ "$scope" = main ] || continue
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    [ -d "$d/res" ] || continue
    # aapt knows API 29: drop android:lStar (API 31) and rewrite the <id name="x"/> shorthand.
    find "$d/res" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//g' \
      -e 's/<id name="\([^"]*\)" *\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
  done
done
rm -rf "$t/generated-sources/r"; mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R is committed in src/main/java.
rm "$t/generated-sources/r/com/garsanix/dzwebview/R.java"
