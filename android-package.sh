#!/bin/bash
# Makes the AARs usable under Maven (../shared/BUILD.md): their classes go on the class path, their
# resources are compiled with the app's by aapt into target/app.ap_ with the library R classes, and
# Robolectric is told where it all is. Also makes the stand-in update server's key and trust stores.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-x $T/generated-r $T/assets
mkdir -p $T/aar-x $T/generated-r $T/assets $T/classes $T/test-classes/com/android/tools
packages=()
resources=()
for aar in $T/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  unzip -qo "$aar" -d "$dir"
  classes=$T/test-classes
  [ -f "$T/aars/main/$name.aar" ] && classes=$T/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $classes -x 'META-INF/MANIFEST.MF'
  done
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." $T/assets/
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 against the API-29 framework rejects these two forms.
    find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#[[:space:]]android:lStar="[^"]*"##g; s#<attr name="android:lStar"[^>]*/>##g' {} +
    resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A $T/assets -J $T/generated-r -F $T/app.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The hand-written R.java in src/main/java is the app's R.
rm $T/generated-r/com/bravinia/clairscan/R.java
javac -nowarn -d $T/classes $(find $T/generated-r -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.bravinia.clairscan
PROPERTIES
if [ ! -f $T/update-trust.p12 ]; then
  keytool -genkeypair -alias updates -keyalg RSA -keysize 2048 -dname CN=updates.example -ext SAN=dns:updates.example \
    -validity 3650 -storetype PKCS12 -keystore $T/update-server.p12 -storepass changeit
  keytool -exportcert -alias updates -keystore $T/update-server.p12 -storepass changeit -file $T/update-server.cer
  keytool -importcert -noprompt -alias updates -file $T/update-server.cer -storetype PKCS12 \
    -keystore $T/update-trust.p12 -storepass changeit
fi
