#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, compiles the resources with Debian's aapt v1
# into target/resources.ap_, writes each library's R class and tells Robolectric where the
# resources are. Called by the pom in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aapt $T/generated-sources/r

res_dirs=()
for aar in $T/aars/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "../$(basename "$aar")")
    # Robolectric's own AAR belongs to the tests only.
    case $(basename "$dir") in monitor-*|espresso-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$out" && jar xf "$OLDPWD/$jar" && rm -rf META-INF/*.kotlin_module.bak)
    done
    if [ -d "$dir/res" ]; then
      # Syntax aapt v1 rejects: bare <id/> entries, format= on android: attrs, @id/ before its definition.
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
      find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    fi
  fi
  [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res "${res_dirs[@]}" -J $T/aapt --output-text-symbols $T/aapt -F $T/resources.ap_

# Each library's R from its own R.txt, with the final ids from aapt's table. The R classes of
# com.evlatra.app, androidx.cardview and androidx.recyclerview are committed and not written here.
for rtxt in $T/aars/*/R.txt; do
  dir=$(dirname "$rtxt")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  case "$pkg" in ""|com.evlatra.app|androidx.cardview|androidx.recyclerview) continue ;; esac
  [ -s "$rtxt" ] || continue
  out=$T/generated-sources/r/${pkg//.//}/R.java
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" '
    FNR == NR { key = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); final[key] = v; next }
    { key = $2 " " $3; if (!(key in final)) next; types[$2] = 1; line[$2] = line[$2] "        public static " ($1 == "int[]" ? "int[] " : "int ") $3 " = " final[key] ";\n" }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (t in types) print "    public static final class " t " {\n" line[t] "    }"
      print "}"
    }' $T/aapt/R.txt "$rtxt" > "$out"
done

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.evlatra.app
PROPS
