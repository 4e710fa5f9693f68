#!/bin/bash
# Android resources and AARs for a plain-Maven build, run at generate-sources by exec-maven-plugin
# after maven-dependency-plugin copied every AAR to target/aar/<scope>/. It unzips each AAR (its
# classes.jar into target/classes, or target/test-classes for test scope), then compiles src/main/res
# with every main AAR's res/ by Debian's aapt against framework-res.apk: R.java for the app and each
# AAR's package, and target/resources.ap_ that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/generated-sources/r $T/aar-x
mkdir -p $T/generated-sources/r $T/classes $T/test-classes
RES=(-S src/main/res)
PKGS=()
for aar in $T/aar/*/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  case "$aar" in $T/aar/test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  if [ -f "$d/classes.jar" ]; then unzip -qqo "$d/classes.jar" -d $out; fi
  if [ $out = $T/test-classes ]; then continue; fi
  if [ -d "$d/res" ]; then
    RES+=(-S "$d/res")
    # aapt v1 rejects <id name="x"/> (AARs built with AGP 4+): write it as <item type="id" .../>
    find "$d/res" -path '*/values*/*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
  fi
  PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
