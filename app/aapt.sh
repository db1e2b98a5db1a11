#!/bin/bash
# aapt.sh AAR_DIR WORK_DIR MANIFEST APP_RES R_JAVA_DIR RESOURCE_APK EXTRA_PACKAGES [ASSETS]
# APP_RES is ':'-separated, the first directory overlaying the later ones.
# Compiles the app's res plus the res/ of every AAR in AAR_DIR with aapt (v1, Debian's, API 29
# framework-res), writing R.java for the manifest package, for EXTRA_PACKAGES (':'-separated) and
# for every AAR package that has resources, and the resources APK that Robolectric loads.
set -euo pipefail
aars=$1 work=$2 manifest=$3 appres=$4 gen=$5 apk=$6 extra=$7 assets=${8:-}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$work" "$gen"; mkdir -p "$work" "$gen" "$(dirname "$apk")"
res=() pkgs=(${extra//:/ })
for d in ${appres//:/ }; do [ -d "$d" ] && res+=(-S "$d"); done
for aar in "$aars"/*.aar; do
  d="$work/$(basename "$aar" .aar)"
  unzip -qo "$aar" 'res/*' AndroidManifest.xml R.txt -d "$d" || [ $? -eq 11 ]
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# AAR res is written for aapt2; rewrite the few aapt2-only forms that aapt v1 rejects:
#  <id name="x"/> -> <item type="id" .../>; a format on an android: attr inside a styleable;
#  a unitless <dimen> (a float); @id/x used before its @+id/x in a layout (forward reference).
find "$work" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
  -e 's#<dimen name="([^"]*)">\s*(-?[0-9]*\.?[0-9]+)\s*</dimen>#<item format="float" name="\1" type="dimen">\2</item>#g'
find "$work" -path '*/res/*' -not -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E 's#"@id/#"@+id/#g'
aapt package -f -m --auto-add-overlay -M "$manifest" "${res[@]}" -I "$FRAMEWORK" $([ -d "$assets" ] && echo -A "$assets") \
  -J "$gen" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -F "$apk"
echo "aapt: $(( ${#res[@]} / 2 )) res dirs, R.java for $(find "$gen" -name R.java | wc -l) packages, $apk"
