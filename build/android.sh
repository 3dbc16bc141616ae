#!/usr/bin/env bash
# The Android part of the Maven build. main: AAR classes, one aapt run, R classes, the host settings
# and the update APK for the stand-ins. test: the test-only AARs' classes.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=$root/target
framework=/usr/share/android-framework-res/framework-res.apk

unzip_classes() { # aar, destination
  local dir=$t/aar/x/$(basename "$1" .aar)
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/MANIFEST.MF'
  done
  return 0
}

if [ "$1" = test ]; then
  mkdir -p "$t/test-classes"
  for aar in "$t"/aar/test/*.aar; do
    [ -f "$t/aar/main/$(basename "$aar")" ] || unzip_classes "$aar" "$t/test-classes"
  done
  exit 0
fi

mkdir -p "$t/classes" "$t/gen" "$t/test-classes/com/android/tools"
res=(-S src/main/res); packages=()
for aar in "$t"/aar/main/*.aar; do
  unzip_classes "$aar" "$t/classes"
  dir=$t/aar/x/$(basename "$aar" .aar)
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f)" ]; then
    # This aapt (Android 10) reads neither the <id name=".."/> shorthand nor android:lStar (API 31).
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
  --extra-packages "$extra" -J "$t/gen" -F "$t/resources.ap_"
javac -nowarn -encoding UTF-8 -d "$t/classes" $(find "$t/gen" -name R.java)

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.rennovo.client
EOF

# The app's host names point at this machine, where the stand-ins serve them over HTTPS.
echo "127.0.0.1 relay.noid.example www.release-host.example localhost" > "$t/hosts"
rm -f "$t/stub-tls.p12"
keytool -genkeypair -keyalg EC -alias stub -dname CN=relay.noid.example \
  -ext san=dns:relay.noid.example,dns:www.release-host.example -validity 3650 \
  -storetype PKCS12 -keystore "$t/stub-tls.p12" -storepass stubpass -keypass stubpass 2>/dev/null

# The update the release-host stand-in serves: a newer build of the app's manifest, signed here.
u=$t/update; mkdir -p "$u"; rm -f "$u/update.p12"
quiet() { local out; out=$("$@" 2>&1) || { echo "$out" >&2; return 1; }; }
cat > "$u/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.rennovo.client"
    android:versionCode="14" android:versionName="1.2.12">
    <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="35" />
    <application android:label="NOID" />
</manifest>
EOF
aapt package -f -M "$u/AndroidManifest.xml" -I "$framework" -F "$u/unsigned.apk"
zipalign -f 4 "$u/unsigned.apk" "$u/aligned.apk"
quiet keytool -genkeypair -keyalg RSA -keysize 2048 -alias update -dname "CN=NOID Update" -validity 3650 \
  -storetype PKCS12 -keystore "$u/update.p12" -storepass stubpass -keypass stubpass
apksigner sign --ks "$u/update.p12" --ks-pass pass:stubpass --ks-key-alias update --v2-signing-enabled true \
  --v4-signing-enabled false --out "$u/NOID-Android-v1.2.12.apk" "$u/aligned.apk"
quiet keytool -exportcert -alias update -keystore "$u/update.p12" -storepass stubpass -file "$u/signer.der"
