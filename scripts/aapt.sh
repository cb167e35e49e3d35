#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/libs, their res/ to aapt,
# which makes R for the app and each library and the resource APK that Robolectric loads.
set -e
cd target
rm -rf aar-x libs gen && mkdir -p aar-x libs gen
res=() pkgs=()
for aar in aar/*.aar; do
  d=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d libs
  if [ -d "$d/res" ]; then
    # aapt 10 knows no <id name="x"/> shorthand
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J gen -F resources.apk
javac -nowarn -d libs $(find gen -name R.java)
