#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path (target/classes) and
# runs Debian's aapt over res/ and the AARs' res: it writes R.java for the app and every library
# package, and the binary resources (resources.ap_) that Robolectric loads.
# Arguments: aar dir, classes dir, R sources dir, resources.ap_ path, framework-res.apk.
set -euo pipefail
aars=$1 classes=$2 rdir=$3 apk=$4 framework=$5
cd "$(dirname "$0")/.."
mkdir -p "$classes" "$rdir"
res_args=() packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    # aapt v1 (framework API 29) rejects <id name=".."/> and knows no android:lStar (API 31).
    [ -f "$dir/res/values/values.xml" ] && sed -i -E -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' "$dir/res/values/values.xml"
    [ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "$dir/classes.jar")
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
# card.io's classes are class version 51 (Java 7) without the stack map frames a JVM requires from 51 on
# (Android needs none): as version 50 the JVM checks them with its older verifier, which needs none.
find "$classes/io/card" -name '*.class' | while read -r class; do
  if [ "$(od -An -j7 -N1 -tu1 "$class")" -eq 51 ]; then printf '\062' | dd of="$class" bs=1 seek=7 conv=notrunc status=none; fi
done
extra=$(IFS=:; echo "${packages[*]}")
# Libraries' R fields are not constant (as in their AARs); the app's R is, for its switch statements.
# Both runs link the same resources, so the ids agree.
aapt package -f -m --auto-add-overlay --non-constant-id -M AndroidManifest.xml -S res "${res_args[@]}" \
  -I "$framework" -J "$rdir" -F "$apk" --extra-packages "$extra"
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml -S res "${res_args[@]}" -I "$framework" -J "$rdir"
