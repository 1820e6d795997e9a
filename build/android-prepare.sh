#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied into what a plain JVM build can use:
# their classes go onto the class path, Debian's aapt builds the app's resources with theirs and
# writes every package's R class, and Robolectric is told where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

for kind in main test; do
  for f in "$T"/aar/$kind/*.aar; do
    d="$T/aar-x/$kind/$(basename "$f" .aar)"
    [ -d "$d" ] && continue
    mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    # Android 10's aapt knows neither <id name=".."/> in values nor android:lStar.
    if [ -d "$d/res/values" ]; then
      sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d' "$d"/res/values/*.xml
    fi
  done
done

unpack_classes() { # kind, destination
  mkdir -p "$2"
  [ -f "$2/.aar-classes" ] && return 0
  for d in "$T"/aar-x/$1/*/; do
    [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d "$2"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d "$2"; done
  done
  touch "$2/.aar-classes"
}
unpack_classes main "$T/classes"
unpack_classes test "$T/test-classes"

GEN="$T/generated-sources/aapt"
rm -rf "$GEN"; mkdir -p "$GEN"
args=(); pkgs=()
for d in "$T"/aar-x/main/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I "$FRAMEWORK" -J "$GEN" --extra-packages "$extra" -F "$T/resources.ap_" >/dev/null
# The app's own R.java, with its fixed ids, stays in src/main/java.
rm -f "$GEN/com/garvivo/app/R.java"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.garvivo.app
PROPS
