#!/usr/bin/env bash
# Maven puts no AAR on a class path and has no Android resource step. This unpacks the AARs that
# maven-dependency-plugin copied (their classes into target/classes or target/test-classes), runs
# Debian's aapt on the app's resources with the support libraries' ones (R sources and the resource
# apk), and writes the file through which Robolectric finds the manifest and that apk.
# Argument: the framework-res.apk that aapt links against.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
t=$PWD/target

unpack() # $1: main or test; $2: where the classes go
{
  mkdir -p "$2"
  [ -d "$t/aars/$1" ] || return 0
  (cd "$t/aars/$1" && find . -name '*.aar' | sort) | while read -r aar; do
    dir="$t/aar/$1/$(echo "${aar#./}" | tr / _)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$t/aars/$1/$aar" -d "$dir"
    # unzip exits 11 for a classes.jar that holds nothing but META-INF (or no file an -x names).
    # android-smsmms also carries old copies of framework classes: the framework's own stay.
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*' \
      'android/net/*' 'android/provider/*' 'android/database/*' 'android/annotation/*' 'com/android/internal/*' || [ $? -eq 11 ]
  done
}
unpack main "$t/classes"
unpack test "$t/test-classes"

res=(-S src/main/res)
for lib in appcompat-v7 coordinatorlayout support-media-compat support-compat; do
  res+=(-S "$(ls -d "$t"/aar/main/*_"$lib"-*.aar/res)")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)

mkdir -p "$t/generated-sources/r" "$t/aapt"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" "${assets[@]}" \
  --custom-package com.cysadex.cp.centraloffice \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.mediacompat:android.support.coordinatorlayout \
  -J "$t/generated-sources/r" --output-text-symbols "$t/aapt" -F "$t/aapt/resources.ap_"

config="$t/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/aapt/resources.ap_
android_custom_package=com.cysadex.cp.centraloffice
PROPS
