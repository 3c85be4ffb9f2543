#!/usr/bin/env bash
# Unpacks each AAR of the class path (classes into target/classes, res and manifest beside them),
# links the app's and the libraries' resources with aapt (app resources pinned to R.java's numbers),
# writes Robolectric's test_config.properties and builds the frpc stand-in library.
# Arguments: target directory, java.home, a file holding the class path.
set -euo pipefail
target=$1 jdk=$2 classpath=$3
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
aars=$target/aars gen=$target/generated-sources/r
rm -rf "$aars" "$gen" && mkdir -p "$aars" "$gen" "$target/classes" "$target/native"

res_args=() packages=()
IFS=: read -ra entries < "$classpath" || true
for entry in "${entries[@]}"; do
  [[ $entry == *.aar ]] || continue
  dir=$aars/$(basename "$entry" .aar)
  mkdir -p "$dir" && unzip -qo "$entry" -d "$dir" 'classes.jar' 'res/*' AndroidManifest.xml 2>/dev/null || true
  [[ -f $dir/classes.jar ]] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || true
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [[ -d $dir/res ]]; then
    # aapt 1 reads neither <id name=""/> nor references to ids that are declared elsewhere, nor lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e '/android:lStar/d' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res_args+=(-S "$dir/res")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

link() {
  aapt package -f -m --auto-add-overlay --non-constant-id -M "$base/src/main/AndroidManifest.xml" -S "$1" \
    "${res_args[@]}" -I "$framework" -F "$target/vtunnel.ap_" -J "$2" --extra-packages "$extra"
}

# First link: which of R.java's resources res defines. Second link: those pinned to R.java's numbers.
app=$target/app-res
rm -rf "$app" "$target/r-probe" && cp -r "$base/src/main/res" "$app" && mkdir -p "$target/r-probe"
link "$app" "$target/r-probe"
python3 - "$base/src/main/java/com/jaldanix/vtunnel/R.java" "$target/r-probe/com/jaldanix/vtunnel/R.java" \
  "$app/values/public.xml" <<'EOF'
import re, sys
def entries(path):
    found, kind = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+)", line)
        if m: kind = m.group(1)
        m = re.search(r"static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", line)
        if m and kind not in ("styleable", "attr"): found[(kind, m.group(1))] = int(m.group(2), 0)
    return found
pinned, defined = entries(sys.argv[1]), entries(sys.argv[2])
with open(sys.argv[3], "w", encoding="utf-8") as out:
    out.write("<resources>\n")
    for (kind, name), number in sorted(pinned.items()):
        if kind == "style": name = name.replace("_", ".")
        if (kind, name.replace(".", "_")) not in defined: continue
        # aapt 1 pins only ids that a values file declares, not those made by @+id in a layout.
        if kind == "id": out.write(f'  <item type="id" name="{name}"/>\n')
        out.write(f'  <public type="{kind}" name="{name}" id="0x{number:08x}"/>\n')
    out.write("</resources>\n")
EOF
link "$app" "$gen"
rm "$gen/com/jaldanix/vtunnel/R.java"
# core reads ColorStateListItem_android_lStar, which aapt 1 can't generate.
grep -rl 'int ColorStateListItem_lStar = ' "$gen" | xargs -r sed -i \
  's/public static int ColorStateListItem_lStar = \([0-9]*\);/&\n        public static int ColorStateListItem_android_lStar = \1;/'

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/vtunnel.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.jaldanix.vtunnel
EOF

gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/libfrpc.so" "$base/stubs/frpc/frpc.c" -lpthread
