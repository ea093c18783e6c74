#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# has copied every AAR dependency (transitive, all scopes) into target/aars/.
#  1. unpacks the AARs into target/aar/; puts their classes.jar and libs/*.jar classes into
#     target/classes (emptied first: javac then recompiles the app into it)
#  2. links src/main/res + all AAR res with aapt1 against the API 29 framework-res.apk into
#     target/resources.ap_ (with src/main/assets); res/values/public.xml pins the app's ids
#  3. writes each library's R class (the symbols of its R.txt, with the linked ids) into
#     target/generated-sources/r; the app's own R.java is hand-written
#  4. writes Robolectric's com/android/tools/test_config.properties into target/test-classes
set -euo pipefail
BASE=${1:?basedir}
OUT=${2:?build directory}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AARS=$OUT/aars
AAR=$OUT/aar
GEN=$OUT/generated-sources/r
CLASSES=$OUT/classes
CONF=$OUT/test-classes/com/android/tools

command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] ||
  { echo "need Debian's aapt and $FRAMEWORK: apt-get install aapt android-framework-res" >&2; exit 1; }

manifest_package() { awk -F'package="' 'NF > 1 { split($2, a, "\""); print a[1]; exit }' "$1"; }

rm -rf "$AAR" "$GEN" "$OUT/aapt" "$CLASSES"
mkdir -p "$AAR" "$GEN" "$OUT/aapt" "$CLASSES" "$CONF"

res=() libs=()
for f in "$AARS"/*.aar; do
  d=$AAR/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$CLASSES"
  done
  [ -s "$d/R.txt" ] && libs+=("$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # AAPT2-only syntax that aapt1 rejects, rewritten to its aapt1 equivalent:
    #   <id name="x"/>                        -> <item type="id" name="x"/>
    #   <attr format="..." name="android:x"/> -> <attr name="android:x"/> (the framework has the format)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    res+=(-S "$d/res")
  fi
done

assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")

# The first -S wins on conflicts: the app's res, then the libraries'.
# -J is needed for --output-text-symbols; the R.java it writes there is not compiled.
aapt package -f --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  -S "$BASE/src/main/res" "${res[@]}" \
  "${assets[@]}" \
  -J "$OUT/aapt" --output-text-symbols "$OUT/aapt" \
  -F "$OUT/resources.ap_"

# Library R classes: non-final fields (library code reads them at run time), values from the table.
# An R.txt of older AARs lists its dependencies' symbols too: those no longer linked are dropped.
for d in "${libs[@]}"; do
  pkg=$(manifest_package "$d/AndroidManifest.xml")
  dir=$GEN/${pkg//.//}
  [ -f "$dir/R.java" ] && continue
  mkdir -p "$dir"
  awk -v pkg="$pkg" '
    FNR == NR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[$2 " " $3] = v; next }
    !(($2 " " $3) in val) { next }  # e.g. symbols of an older dependency version, gone from the table
    { body[$2] = body[$2] "    public static " $1 " " $3 " = " val[$2 " " $3] ";\n" }
    END {
      print "package " pkg ";\npublic final class R {"
      for (t in body) printf "  public static final class %s {\n%s  }\n", t, body[t]
      print "}"
    }' "$OUT/aapt/R.txt" "$d/R.txt" > "$dir/R.java"
done

# next build copies them afresh, so a changed dependency set leaves no stale AAR behind
rm -rf "$AARS"

cat > "$CONF/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$(manifest_package "$BASE/src/main/AndroidManifest.xml")
EOF
