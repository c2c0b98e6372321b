#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs to
# target/aars/{main,test}. Does what Maven cannot: AAR classes onto the class path, resources via aapt.
set -euo pipefail
BASE=${1:?basedir}; FRAMEWORK_RES=${2:-/usr/share/android-framework-res/framework-res.apk}
T=$BASE/target; U=$T/aar-unpacked; GEN=$T/generated-sources/aapt
rm -rf "$U" "$GEN"; mkdir -p "$U" "$GEN" "$T/classes" "$T/test-classes"
RES_ARGS=(); PKGS=()
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for aar in "$T"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    # target/aars/test holds all AARs of the test class path: keep only the test-only ones
    [ $scope = test ] && [ -e "$T/aars/main/$(basename "$aar")" ] && continue
    n=$(basename "$aar" .aar); d=$U/$n
    mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    # 1. classes: classes.jar (+ libs/*.jar) unzipped into target/classes or target/test-classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -qo "$j" -d "$dest"
    done
    # 2. resources: every AAR with a non-empty res/ becomes an aapt -S dir; every AAR with res/ or a
    #    non-empty R.txt gets its package's R class (--extra-packages)
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
      PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
# 3. workaround for Debian's aapt + API-29 framework-res (see report): attributes unknown to that framework
bash "$BASE/scripts/aapt-filter.sh" "$U"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK_RES" --min-sdk-version 26 --target-sdk-version 34 \
  --extra-packages "$EXTRA" -J "$GEN" -F "$T/resources.ap_"
python3 "$BASE/scripts/check-r.py" "$U" "$GEN"
# the app's own R.java is kept in src/main/java; res/values/public.xml pins its ids
rm "$GEN/ro/rensavex/app/R.java"
# 4. Robolectric "build system API" config (read by org.robolectric.internal.DefaultManifestFactory)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=ro.rensavex.app
PROPS
echo "android-prep: $(ls "$T"/aars/main | wc -l) main + $(ls "$T"/aars/test 2>/dev/null | wc -l) test AARs, ${#PKGS[@]} with res; R for: $EXTRA"
