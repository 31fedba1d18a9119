#!/usr/bin/env bash
# Builds the native parts with the host's gcc; called from pom.xml after build-res.sh.
#   $1 = ${project.build.directory}; $2 (optional) = the Maven local repository (for ASM).
# <T>/native/libopvpnutil.so          the app's JNI library (src/main/jni)
# <T>/native/libshadowlocalsocket.so  the LocalSocket shadow's helper (tests)
# <T>/merged/assets/                  src/main/assets plus pie_openvpn.<abi>, the OpenVPN stand-in
# <T>/jdk-patch/                      FileDescriptor with getInt$/setInt$ (--patch-module java.base=)
set -euo pipefail
T="$1"; B="$(cd "$(dirname "$0")" && pwd)"; REPO="${2:-$HOME/.m2/repository}"
command -v gcc >/dev/null || { echo "gcc missing: apt-get install -y gcc" >&2; exit 1; }
case "$(gcc -dumpmachine)" in
  x86_64-*) ABI=x86_64 ;;
  aarch64-*) ABI=arm64-v8a ;;
  *) echo "no Android ABI name for $(gcc -dumpmachine)" >&2; exit 1 ;;
esac
JH="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
JNI=(-I"$JH/include" -I"$JH/include/linux")
mkdir -p "$T/native" "$T/merged/assets"
gcc -O2 -shared -fPIC "${JNI[@]}" -o "$T/native/libopvpnutil.so" "$B"/src/main/jni/*.c
gcc -O2 -shared -fPIC "${JNI[@]}" -o "$T/native/libshadowlocalsocket.so" \
  "$B/stubs/robolectric/java/stubs/shadows/ShadowLocalSocket.c"
if [ -d "$B/src/main/assets" ]; then cp -r "$B/src/main/assets/." "$T/merged/assets/"; fi
gcc -O2 -o "$T/merged/assets/pie_openvpn.$ABI" "$B/stubs/openvpn/openvpn.c"
# the app reads its assets from the resource APK that build-res.sh wrote
(cd "$T/merged" && aapt remove "$T/resources.ap_" "assets/pie_openvpn.$ABI" >/dev/null 2>&1 || true; aapt add "$T/resources.ap_" "assets/pie_openvpn.$ABI" >/dev/null)
ASM=$(ls "$REPO"/org/ow2/asm/asm/*/asm-[0-9]*.jar | grep -v -e sources -e javadoc | sort -V | tail -1)
"$JH/bin/java" -cp "$ASM" "$B/stubs/robolectric/java/stubs/shadows/FileDescriptorPatch.java" "$T/jdk-patch"
echo "native OK: $ABI"
