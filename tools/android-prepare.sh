#!/usr/bin/env bash
# Runs in generate-sources, after maven-dependency-plugin copied every AAR file into
#   $T/aar/main-files/*.aar  and  $T/aar/test-files/*.aar ; each is unzipped to $T/aar/{main,test}/<name>/
# 1) AAR classes.jar (+ libs/*.jar) -> target/classes resp. target/test-classes
# 2) aapt (v1): app res + AAR res -> R.java for app + every AAR package, and resources.ap_
# 3) com/android/tools/test_config.properties for Robolectric's binary resource mode
set -euo pipefail
T=$1; FRAMEWORK=$2; BASE=$(cd "$T/.." && pwd)
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

for kind in main test; do
  for f in "$T/aar/$kind-files"/*.aar; do
    [ -f "$f" ] || continue
    # test-files holds every AAR (excludeScope cannot drop compile ones): keep only test-only ones
    [ $kind = test ] && [ -f "$T/aar/main-files/$(basename "$f")" ] && continue
    d="$T/aar/$kind/$(basename "$f" .aar)"
    [ -d "$d" ] && [ "$d" -nt "$f" ] && continue
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; touch -c "$d"/classes.jar  # unzip keeps old dates: mark it new for the stamp check below
  done
done

explode() { # $1 = aar dir root, $2 = dest
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
  done
  rm -rf "$2/META-INF/MANIFEST.MF" "$2/module-info.class" "$2/META-INF/versions"
}
stamp="$T/aar/.exploded"
if [ ! -f "$stamp" ] || [ -n "$(find "$T/aar" -name classes.jar -newer "$stamp" -print -quit)" ]; then
  explode "$T/aar/main" "$T/classes"
  [ -d "$T/aar/test" ] && explode "$T/aar/test" "$T/test-classes"
  touch "$stamp"
fi

# --- resources ---
RES_ARGS=(); PKGS=()
for d in "$T"/aar/main/*/; do
  [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ] || continue
  # aapt1 only knows framework attrs up to API 29 (android-framework-res): drop -v30+ qualified dirs
  find "${d}res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])$' -exec rm -rf {} +
  # aapt1 predates the <id name="x"/> shorthand that aapt2-built AARs use
  grep -rl '<id ' "${d}res" --include='*.xml' | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' || true
  # aapt1 needs an id declared before a layout refers to it: let each layout reference declare it
  find "${d}res" -path '*/layout*/*.xml' -exec grep -l '"@id/' {} + | xargs -r sed -i 's#"@id/#"@+id/#g' || true
  # aapt1 takes a fraction dimen only in the <item type="dimen"> form
  grep -rl '<dimen name="[^"]*">[0-9.]*%</dimen>' "${d}res" --include='*.xml' | xargs -r sed -i -E 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="dimen">\2</item>#g' || true
  # aapt1 refuses a format on a framework attr that a declare-styleable reuses (constraintlayout 2.x)
  grep -rl 'format="[^"]*" name="android:' "${d}res" --include='*.xml' | xargs -r sed -i -E 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' || true
  RES_ARGS+=(-S "${d}res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)")
done
# com.stripe.cots and com.sdk: the R classes that the library code under src/main/java/com reads
EXTRA=$(printf '%s\n' "${PKGS[@]}" com.stripe.cots com.sdk | sort -u | paste -sd: -)
# Minimal manifest "merge" (Robolectric parses the binary manifest inside the resource apk, so aapt
# must see it): add the <activity> entries of test-only AARs
# (ui-test-manifest's androidx.activity.ComponentActivity, needed by createComposeRule()).
MERGED="$T/merged-manifest/AndroidManifest.xml"; mkdir -p "$T/merged-manifest"  # aapt1 insists on this file name
ACTS=$(for m in "$T"/aar/test/*/AndroidManifest.xml; do [ -f "$m" ] && perl -0777 -ne 'print map { "        $_\n" } grep { !/"\@style\// } (/(<activity\b[^>]*?\/>|<activity\b[^>]*>.*?<\/activity>)/sg)' "$m"; done)
perl -0777 -pe 'BEGIN { $a = shift @ARGV } s#</application>#$a\n    </application>#' "$ACTS" "$BASE/src/main/AndroidManifest.xml" > "$MERGED"

# aapt1 links against API 29 framework resources: drop AAR references to newer android: attrs
# (e.g. android:lStar) one by one, as aapt reports them.
ok=
for try in $(seq 1 30); do
  if aapt package -f -m --auto-add-overlay --no-version-vectors \
      -M "$MERGED" -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
      -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$EXTRA" \
      -F "$T/resources.ap_" > "$T/aapt.log" 2>&1; then ok=1; break; fi
  attr=$(grep -oE "(attribute android:|attribute ')[A-Za-z0-9_]+" "$T/aapt.log" | head -1 | sed -E "s/.*(android:|')//")
  [ -n "$attr" ] || { cat "$T/aapt.log" >&2; exit 1; }
  echo "aapt: dropping unknown framework attr android:$attr from AAR resources" >&2
  grep -rlE "android:$attr\b" "$T/aar/main" --include='*.xml' | xargs -r sed -i -E "/\"android:$attr\"/d" || true
done
[ -n "$ok" ] || { cat "$T/aapt.log" >&2; exit 1; }
# the app's R class is the hand-written src/main/java/it/ncloud/b2b/R.java (its ids are pinned by res/values/public.xml)
rm -f "$T/generated-sources/r/it/ncloud/b2b/R.java"
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$MERGED
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
P
