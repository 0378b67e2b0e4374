#!/bin/sh
# Run by Maven (generate-sources) from the project directory, after
# dependency:copy-dependencies has put every *.aar into target/aar.
#  - unpacks each AAR, puts its classes.jar content into target/classes
#  - aapt: R.java for the app package and every AAR package, plus the resource apk
#  - writes Robolectric's com/android/tools/test_config.properties
set -e
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
T=$PWD/target
MANIFEST=$PWD/src/main/AndroidManifest.xml
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }
unpack() {  # unpack zip $1 into directory $2 (unzip is faster; the JDK's jar always exists)
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}
PKG=$(pkg_of "$MANIFEST")
LIBS=
set --
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"
  unpack "$aar" "$d"
  if [ -f "$d/classes.jar" ]; then unpack "$d/classes.jar" "$T/classes"; fi
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then   # AAR ships resources
    set -- "$@" -S "$d/res"
    LIBS="$LIBS:$(pkg_of "$d/AndroidManifest.xml")"
  fi
done
ASSETS=$PWD/src/main/assets   # Robolectric reads assets only from the resource apk
if [ -d "$ASSETS" ]; then set -- "$@" -A "$ASSETS"; fi
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK_RES" \
  -S "$PWD/src/main/res" "$@" --extra-packages "${LIBS#:}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
PROPS
