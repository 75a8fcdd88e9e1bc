#!/usr/bin/env bash
# Runs at `generate-sources`: Debian's aapt (v1) builds the resource table from src/main/res and the
# AARs' res (copied, with the two rewrites aapt v1 needs), checks that the checked-in R.java holds
# aapt's ids, writes each AAR's R class from its R.txt with the merged ids, and writes the
# test_config.properties that Robolectric reads without the Android Gradle plugin.
set -euo pipefail
T=target
rm -rf "$T/aar-res" "$T/aapt" "$T/generated-sources/r"
mkdir -p "$T/aar-res" "$T/aapt/gen" "$T/generated-sources/r" "$T/generated-test-resources/com/android/tools"
res_args=(-S src/main/res)
pkgs=()
n=0
while read -r dir; do
  [ -n "$dir" ] || continue
  n=$((n + 1))
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$T/aar-res/$n"
    find "$T/aar-res/$n" -name '*.xml' -print0 | xargs -0 perl -0pi -e '
      s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
      s{<attr name="android:lStar"\s*/>}{<attr name="android_lStar" format="float"/>}g;
      s{\sandroid:lStar="[^"]*"}{}g;'
    res_args+=(-S "$T/aar-res/$n")
  fi
  [ -s "$dir/R.txt" ] && [ -n "$pkg" ] && pkgs+=("$pkg=$dir/R.txt")
done < "$T/aars/list.txt"

aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res_args[@]}" -J "$T/aapt/gen" --output-text-symbols "$T/aapt" -F "$T/resources.ap_"

# The checked-in R.java stays; fail when aapt gives any of its resources another id.
perl -ne 'print "$1 $2 $3\n" if /^int (\w+) (\w+) (0x[0-9a-f]+)$/' "$T/aapt/R.txt" > "$T/aapt/ids.txt"
perl -ne '$t = $1 if /class (\w+) \{/; print "$t $1 $2\n" if /int (\w+) = (0x[0-9a-f]+);/' \
  src/main/java/com/belnelor/moneymanager/R.java | while read -r type name id; do
  grep -qx "$type $name $id" "$T/aapt/ids.txt" || { echo "aapt gives $type/$name another id than R.java ($id)"; exit 1; }
done

# Library R classes: each AAR's symbols with the merged table's ids (symbols absent from it dropped).
for entry in "${pkgs[@]}"; do
  pkg=${entry%%=*}; rtxt=${entry#*=}
  out="$T/generated-sources/r/${pkg//.//}"
  mkdir -p "$out"
  perl -e '
    my ($pkg, $merged, $lib) = @ARGV; my (%val, %by);
    open M, $merged or die; while (<M>) { $val{"$2 $3"} = [$1, $4] if /^(int\[\]|int) (\w+) (\w+) (.*)$/ } close M;
    open L, $lib or die; while (<L>) { next unless /^(int\[\]|int) (\w+) (\w+) /; my $v = $val{"$2 $3"} or next;
      $by{$2} .= "    public static $v->[0] $3 = " . ($v->[0] eq "int" ? $v->[1] : $v->[1] =~ s/\{(.*)\}/{$1}/r) . ";\n" } close L;
    print "package $pkg;\n\npublic final class R {\n";
    print "  public static final class $_ {\n$by{$_}  }\n" for sort keys %by;
    print "}\n";' "$pkg" "$T/aapt/R.txt" "$rtxt" > "$out/R.java"
done

cat > "$T/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.belnelor.moneymanager
PROPS
