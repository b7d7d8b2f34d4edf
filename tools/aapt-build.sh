#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the library AARs, puts their classes on the class
# path (target/lib-classes, copied into target/classes), runs Debian's aapt over the app's and the libraries' resources (target/resources.ap_)
# and writes R.java for the app and for each library package.
# Usage: aapt-build.sh <aar paths, ':'-separated> <project dir> <build dir> <framework-res.apk>
set -euo pipefail
aars="$1"; base="$2"; out="$3"; framework="$4"
unpacked="$out/aars"; gen="$out/generated-sources/r"; classes="$out/lib-classes"
mkdir -p "$unpacked" "$gen" "$classes" "$out/test-libs"

res_args=(); r_txts=()
IFS=: read -ra list <<< "$aars"
for aar in "${list[@]}"; do
  [ -n "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$unpacked/$name"
  # androidx.test:monitor is a test library: its classes only, kept apart from the app's
  target="$classes"
  case "$name" in monitor-*) target="$out/test-libs/monitor" ;; esac
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir" "$target"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target" -x 'META-INF/*'; done
    if [ -d "$dir/res" ]; then
      # three spots that aapt v1 rejects, rewritten with the same meaning
      find "$dir/res" -path '*/values*' -name '*.xml' -exec \
        perl -pi -e 's{<id name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
                     s{<attr\b[^>]*>}{my $t=$&; $t=~s/\s+format="[^"]*"// if $t=~/name="android:/; $t}ge' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
    touch "$dir/.done"
  fi
  case "$name" in monitor-*) continue ;; esac
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && r_txts+=("$dir")
done

# javac and Surefire see the library classes in target/classes
[ -f "$out/classes/.libs" ] || { mkdir -p "$out/classes"; cp -a "$classes/." "$out/classes/"; touch "$out/classes/.libs"; }

assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" "${assets[@]}" -I "$framework" -J "$gen" -F "$out/resources.ap_"

# The app's R keeps final ids; its nested classes become extendable so that each library's R can
# reach the same ids through them.
app_r="$gen/net/dallevan/mrpstore/R.java"
sed -i 's/public static final class/public static class/' "$app_r"
for dir in "${r_txts[@]}"; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != "net.dallevan.mrpstore" ] || continue
  awk -v pkg="$pkg" '{print pkg, $2}' "$dir/R.txt"
done | sort -u | awk -v gen="$gen" '
  function close_r() { if (file != "") { print "}" > file; close(file) } }
  $1 != pkg { close_r(); pkg = $1; dir = pkg; gsub(/\./, "/", dir); dir = gen "/" dir; file = dir "/R.java"
              system("mkdir -p \"" dir "\""); print "package " pkg ";\npublic final class R {" > file }
  { print "  public static final class " $2 " extends net.dallevan.mrpstore.R." $2 " {}" > file }
  END { close_r() }'
