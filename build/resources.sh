#!/bin/sh
# Unpacks the support-library AARs (classes onto the class path, res into aapt) and makes R and
# target/resources.ap_ with Debian's aapt. Run by Maven (antrun) from the project's root.
set -e
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
RES="-S src/main/res"
PKGS=""
for f in $T/aar/*.aar; do
	d=${f%.aar}
	if [ ! -d "$d" ]; then
		mkdir -p "$d"
		(cd "$d" && jar xf "../$(basename "$f")")
	fi
	case "$(basename "$d")" in
		androidx.test.*) out=$T/test-classes ;;
		*) out=$T/classes ;;
	esac
	if [ -f "$d/classes.jar" ]; then
		(cd "$out" && jar xf "$OLDPWD/$d/classes.jar")
		rm -rf "$out/META-INF"
	fi
	case "$(basename "$d")" in
		androidx.test.*) continue ;;
	esac
	if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
		RES="$RES -S $d/res"
		p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
		PKGS="$PKGS${PKGS:+:}$p"
	fi
done
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
	--extra-packages "$PKGS" -I /usr/share/android-framework-res/framework-res.apk \
	-J $T/generated-sources/r -F $T/resources.ap_ $ASSETS
