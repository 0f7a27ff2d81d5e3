#!/usr/bin/env bash
# Build steps Maven has no plugin for: AAR classes onto the class path, R.java and the
# resource package from aapt, and the native stand-in library from stubs/native.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r $T/native

for aar in $T/aar/*.aar; do
  [ -e "$aar" ] || continue
  stamp=$T/aar/.$(basename "$aar").done
  [ "$aar" -nt "$stamp" ] || continue
  tmp=$(mktemp -d)
  (cd "$tmp" && jar xf "$OLDPWD/$aar" classes.jar 2>/dev/null || true)
  if [ -f "$tmp/classes.jar" ]; then (cd $T/classes && jar xf "$tmp/classes.jar"); fi
  rm -rf "$tmp"; touch "$stamp"
done

mkdir -p src/main/assets
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_

JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" stubs/native/*.c \
  $(pkg-config --cflags --libs libavcodec libavutil) -lpthread -o $T/native/libssudp.so
