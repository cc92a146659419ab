#!/usr/bin/env bash
# One aapt1 run over the app's and the unpacked AARs' resources (BUILD-NOTES.md): writes the resource
# apk $3 and R classes for every AAR package into $2, checks the app's R against the checked-in R.java.
set -euo pipefail
aars=$1 gen=$2 apk=$3
app_r=src/main/java/com/pelrabex/watchtowerpoc/R.java
res=() pkgs=()
for dir in "$aars"/*/; do
  [ -s "$dir/R.txt" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [ -d "$dir/res" ] || continue
  # aapt1 reads no <id name=".."/>, and the API-29 framework has no android:lStar (put back into R below).
  { grep -rlZE '<id name=|android:lStar' "$dir/res" || true; } | xargs -0r sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>##g' -e 's#\s*android:lStar="[^"]*"##g'
  res+=(-S "$dir/res")
done
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -J "$gen" -F "$apk"
python3 - "$gen" "$app_r" <<'PY'
import pathlib, re, sys
gen, app_r = pathlib.Path(sys.argv[1]), pathlib.Path(sys.argv[2])
LSTAR = 0x01010647
# Put android:lStar back into ColorStateListItem (sorted), renumbering the indexes after it.
for f in gen.rglob('R.java'):
    src = f.read_text()
    m = re.search(r'(int\[\] ColorStateListItem\s*=\s*\{)([^}]*)\}', src)
    if not m:
        continue
    ids = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', m.group(2))]
    pos = sum(1 for i in ids if i < LSTAR)
    ids.insert(pos, LSTAR)
    src = src[:m.start(2)] + ' ' + ', '.join('0x%08x' % i for i in ids) + ' ' + src[m.end(2):]
    src = re.sub(r'(int ColorStateListItem_\w+\s*=\s*)(\d+);',
                 lambda n: n.group(1) + str(int(n.group(2)) + (int(n.group(2)) >= pos)) + ';', src)
    src = src.replace('public static final int ColorStateListItem_android_alpha',
                      'public static final int ColorStateListItem_android_lStar=%d;\n        ' % pos +
                      'public static final int ColorStateListItem_android_alpha', 1)
    f.write_text(src)
# The app's R.java is checked in: every id in it must be what aapt assigned.
def ids(text):
    out, cls = {}, None
    for line in text.splitlines():
        c = re.search(r'static final class (\w+)', line)
        if c: cls = c.group(1)
        v = re.search(r'static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', line)
        if v: out[cls + '.' + v.group(1)] = int(v.group(2), 16)
    return out
generated_r = gen / app_r.relative_to('src/main/java')
want, got = ids(app_r.read_text()), ids(generated_r.read_text())
bad = ['%s: R.java 0x%08x, aapt %s' % (k, v, hex(got[k]) if k in got else 'missing') for k, v in want.items() if got.get(k) != v]
generated_r.unlink()
if bad:
    sys.exit('R.java differs from the resources:\n  ' + '\n  '.join(bad))
print('aapt: R.java matches (%d ids)' % len(want))
PY
