#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that target/aar holds, puts their classes on the
# class path, makes R with Debian's aapt and writes what Robolectric reads to find the resources.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aar-unpacked gen=target/generated-r
rm -rf "$out" "$gen" && mkdir -p "$out" "$gen" target/classes target/test-classes
packages=com.valtavo.vpnlib:com.jaeger.library
res_args=()
for aar in target/aar/*.aar; do
  dir=$out/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  case $(basename "$aar") in monitor-*|espresso-*) classes=target/test-classes ;; *) classes=target/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 reads neither <id name=".."/> nor API 31's android:lStar.
    { grep -rl --include='*.xml' -e '<id name=' -e 'android:lStar' "$dir/res" || true; } | xargs -r sed -i \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' \
      -e 's/android:lStar/android_lStar/g'
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ]; then packages=$packages:$pkg; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F target/app.ap_ \
  --extra-packages "$packages"
javac -nowarn -d target/classes $(find "$gen" -name R.java)
mkdir -p target/classes/com/android/tools
cat > target/classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/app.ap_
android_custom_package=dev.usavpn.bestvpn.unblockwebsite
EOF
