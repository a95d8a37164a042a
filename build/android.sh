#!/usr/bin/env bash
# Android steps Maven has no plugin for: unpacks the AARs that maven-dependency-plugin copied,
# makes R.java and the resource package with Debian's aapt, writes Robolectric's test config
# and builds the Argon2 JNI library against Debian's libargon2.
set -euo pipefail
T=target
CAP=node_modules/@capacitor/android/capacitor
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-res $T/native $T/assets

# Classes of each AAR (and its libs/*.jar) go to the class path, test-only AARs to the tests' one.
unpack() { # aar dir, classes dir
  local aar name
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "$T/aar-res/$name" && mkdir -p "$T/aar-res/$name"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$T/aar-res/$name" 2>/dev/null || true
    for jar in "$T/aar-res/$name"/classes.jar "$T/aar-res/$name"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
}
unpack $T/aar $T/classes
unpack $T/aar-test $T/test-classes

# Resources: the app's, then Capacitor's, then each AAR's, with one R per library package.
RES=(-S src/main/res -S $CAP/src/main/res)
PACKAGES=com.getcapacitor.android
for dir in $T/aar-res/*/; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PACKAGES="$PACKAGES:$pkg"
  [ -d "$dir/res" ] || continue
  # Debian's aapt knows the framework up to API 29: drop what only newer Android knows.
  find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\)\(-.*\)?$' -exec rm -rf {} +
  find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
  RES+=(-S "$dir/res")
done
rm -rf $T/assets && mkdir -p $T/assets/public
cp -r $CAP/src/main/assets/. $T/assets/
cp -r src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --extra-packages "$PACKAGES" \
  -M src/main/AndroidManifest.xml "${RES[@]}" -A $T/assets -I $FRAMEWORK \
  -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.zenberio.capacitor
PROPS

JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  src/main/cpp/argon2_jni.c -o $T/native/libinlocklyargon2.so -largon2
