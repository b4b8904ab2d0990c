#!/bin/bash
# Starts one of the desktop programs (br.jus.tjap.ic) on Linux with the stand-ins of stubs/ (after mvn package):
#   stubs/inicia.sh <main class> [arguments]
# With no display it brings up Xvfb and a system tray (Debian's trayer), and ends them when the
# program ends. It sets LANG=C.UTF-8, the Windows certificate store stand-in (stubs/windows.security,
# store folder stubs/repositorio, password 1234) and the scanner stand-in's page folder (stubs/scanner). The
# programs' Windows paths c:\ and d:\teste are the folders "c:" and "d:/teste" of the current
# directory, made here for the programs that write there.
[ $# -ge 1 ] || { echo "usage: stubs/inicia.sh <main class> [arguments]" >&2; exit 2; }
RAIZ=$(cd "$(dirname "$0")/.." && pwd)
JAR=$(ls "$RAIZ"/target/*.jar 2>/dev/null | grep -v -e '-sources\.jar$' -e '-tests\.jar$' | head -n 1)
[ -n "$JAR" ] || { echo "no jar in $RAIZ/target: run mvn package first" >&2; exit 1; }
export LANG=C.UTF-8

PIDS=""
trap '[ -n "$PIDS" ] && kill $PIDS 2>/dev/null' EXIT
if [ -z "$DISPLAY" ]; then
	N=77
	while [ -e /tmp/.X$N-lock ] || [ -e /tmp/.X11-unix/X$N ]; do N=$((N + 1)); done
	Xvfb :$N -screen 0 1280x1024x24 -nolisten tcp >/dev/null 2>&1 &
	PIDS=$!
	for i in $(seq 100); do [ -e /tmp/.X11-unix/X$N ] && break; sleep 0.1; done
	export DISPLAY=:$N
	trayer --edge top --align right --widthtype pixel --width 200 --height 32 >/dev/null 2>&1 &
	PIDS="$PIDS $!"
	echo "DISPLAY=$DISPLAY (Xvfb, trayer)" >&2
fi

case "$1" in
	*.scan.JanelaPrincipal|*.scan.Teste) mkdir -p "c:" ;;
	*.Base64Decode) mkdir -p "d:/teste" ;;
esac

java -Djava.security.properties="$RAIZ/stubs/windows.security" \
	-Drepositorio.windows.dir="$RAIZ/stubs/repositorio" -Drepositorio.windows.senha=1234 \
	-Dscanner.dir="$RAIZ/stubs/scanner" \
	-cp "$JAR:$RAIZ/target/lib/*" "$@"
