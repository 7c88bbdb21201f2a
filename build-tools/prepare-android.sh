#!/usr/bin/env bash
# Called by Maven (antrun, generate-sources and generate-test-resources) to do what the Android Gradle
# plugin would: unpack the AAR and apklib dependencies that Maven copied to target/aar-files, put their classes
# on the class path (target/classes), generate R with Debian's aapt for the app and every library package, and
# write the resource apk plus Robolectric's test_config.properties.
# Usage: prepare-android.sh main|test <basedir>
set -euo pipefail
mode=$1
base=$2
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk

unjar() { # classes of a library jar into a class folder; 11 means it held nothing but META-INF
  unzip -q -o "$1" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]
}

unpack() { # $1 folder of archives, $2 folder for one sub-folder per archive
  mkdir -p "$2"
  for f in "$1"/*; do
    [ -f "$f" ] || continue
    n=$(basename "$f"); n=${n%.*}
    [ -d "$2/$n" ] || unzip -q -o "$f" -d "$2/$n"
  done
}

if [ "$mode" = test ]; then
  unpack "$t/test-aar-files" "$t/test-aars"
  mkdir -p "$t/test-classes"
  for j in "$t"/test-aars/*/classes.jar; do [ -f "$j" ] && unjar "$j" "$t/test-classes"; done
  mkdir -p "$t/test-classes/com/android/tools"
  cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.eldarix.ae
PROPS
  exit 0
fi

command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw is missing: apt-get install android-framework-res" >&2; exit 1; }

unpack "$t/aar-files" "$t/aars"
mkdir -p "$t/classes"
for d in "$t"/aars/*/; do
  [ -f "$d/classes.jar" ] || continue          # an apklib holds sources, and an old support jar that stays out
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unjar "$j" "$t/classes"
  done
done

# viewpagerindicator comes as an apklib (sources): only the two classes the app uses are built.
vpi="$t/aars/com.viewpagerindicator.library"
gen="$t/generated-sources/android"
rm -rf "$gen"; mkdir -p "$gen/com/viewpagerindicator"
cp "$vpi/src/com/viewpagerindicator/UnderlinePageIndicator.java" "$vpi/src/com/viewpagerindicator/PageIndicator.java" \
   "$gen/com/viewpagerindicator/"

res=(-S "$base/src/main/res")
pkgs=()
for d in "$t"/aars/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -A "$base/src/main/assets" -I "$fw" -J "$gen" --extra-packages "$extra" -F "$t/resources.ap_"
# the project's own Manifest.java is the one that is built
rm -f "$gen/com/eldarix/ae/Manifest.java"
