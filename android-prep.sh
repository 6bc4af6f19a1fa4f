#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has copied every AAR
# to target/aar. It
#  1. unpacks each AAR's classes.jar and libs/*.jar into target/classes (on the compile and test class path);
#  2. runs aapt over src/main/res (+ src/main/assets) and every AAR's res/: R classes for the manifest's
#     package, for the packages given as arguments and for each AAR with a non-empty R.txt, compiled
#     straight into target/classes; and the binary resource apk target/resources.ap_;
#  3. writes com/android/tools/test_config.properties so that Robolectric loads that apk.
# Needs Debian's aapt and framework resources (apt-get install aapt android-framework-res) and unzip.
set -euo pipefail
cd "$(dirname "$0")"
command -v aapt >/dev/null || { echo "android-prep.sh: needs Debian's aapt: apt-get install aapt" >&2; exit 1; }
T=$PWD/target
rm -rf "$T/aar-x" "$T/r-src"
mkdir -p "$T/aar-x" "$T/r-src" "$T/classes/com/android/tools"
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
extra=("$@") res=(-S src/main/res)
for aar in "$T"/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -q "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes"; fi
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt 1 does not know the <id name="x"/> shorthand of aapt 2
    find "$d/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    # Debian's framework-res.apk is API 29: it lacks android:attr/lStar (API 31), which androidx.core names
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
if [ -d src/main/assets ]; then res+=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -J "$T/r-src" -F "$T/resources.ap_"
javac -nowarn --release 17 -d "$T/classes" $(find "$T/r-src" -name R.java)
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$pkg
PROPS
