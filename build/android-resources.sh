#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in target/aars
# (their classes into target/classes, the test runner's into target/test-classes), then makes R
# and the binary resource apk (target/resources.ap_) with Debian's aapt.
set -euo pipefail
framework_res="$1"
target=target
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aars/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../$name.aar")
  fi
  case "$name" in
    androidx.test.*) out="$target/test-classes" ;;
    *) out="$target/classes" ;;
  esac
  if [ -f "$dir/classes.jar" ]; then
    (cd "$out" && jar xf "$OLDPWD/$dir/classes.jar")
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=()
if [ ${#packages[@]} -gt 0 ]; then
  extra=(--auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" "${extra[@]}" -A src/main/assets \
  -I "$framework_res" -F "$target/resources.ap_"
