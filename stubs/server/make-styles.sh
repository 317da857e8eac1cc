#!/bin/sh
# Makes the content server's subtitle and word-effect styles (Debian's ImageMagick and zip) and fonts.
# A style is a zip of one folder: config.json (read by SpecialUtils.loadConfig) and its frame pictures,
# plain solid shapes; icons.zip holds each style's icon (its first picture). A font is a copy of one of
# the machine's DejaVu fonts under the name the font list shows.
# Run from anywhere: sh stubs/server/make-styles.sh
set -e
cd "$(dirname "$0")"
T=$(mktemp -d)
trap 'rm -rf "$T"' EXIT
C=/usr/bin/convert

# style TYPE NAME CONFIG SIZE DRAW1 [DRAW2 ...]: each DRAW is "colour|draw command" for one frame
style() {
  type=$1 name=$2 config=$3 size=$4
  shift 4
  mkdir -p "$T/$type/$name" "$T/$type-icons/${type}_icons" "$type"
  i=0
  for frame in "$@"; do
    i=$((i + 1))
    $C -size "$size" xc:none -fill "${frame%%|*}" -draw "${frame#*|}" "$T/$type/$name/$i.png"
  done
  printf '%s\n' "$config" > "$T/$type/$name/config.json"
  cp "$T/$type/$name/1.png" "$T/$type-icons/${type}_icons/$name.png"
  rm -f "$type/$name.zip"
  (cd "$T/$type" && zip -qrX "$OLDPWD/$type/$name.zip" "$name")
}
frames() { # COUNT: the frames list of config.json, 100 ms apart
  n=0 list=""
  while [ $n -lt "$1" ]; do n=$((n + 1)); list="$list{\"time\":$(((n - 1) * 100)),\"pic\":\"$n.png\"},"; done
  echo "[${list%,}]"
}

style special bubble "{\"text\":\"WOW\",\"textColor\":\"#ffffff\",\"center\":[0.5,0.3],\"textArea\":[0.2,0.35,0.8,0.65],\"duration\":400,\"frames\":$(frames 4)}" 96x96 \
  "#e74c3c|circle 48,48 48,4" "#e67e22|circle 48,48 48,8" "#f1c40f|circle 48,48 48,12" "#e67e22|circle 48,48 48,8"
style special banner "{\"text\":\"GO\",\"textColor\":\"#ffffff\",\"center\":[0.5,0.7],\"textArea\":[0.1,0.2,0.9,0.8],\"duration\":400,\"frames\":$(frames 4),\"segments\":[{\"start\":0,\"end\":200},{\"start\":200,\"end\":400}]}" 128x64 \
  "#16a085|rectangle 4,4 124,60" "#1abc9c|rectangle 8,8 120,56" "#2980b9|rectangle 4,4 124,60" "#3498db|rectangle 8,8 120,56"
style special burst "{\"text\":\"YES\",\"textColor\":\"#000000\",\"center\":[0.3,0.5],\"textArea\":[0.25,0.35,0.75,0.65],\"duration\":600,\"frames\":$(frames 6),\"segments\":[{\"start\":0,\"end\":200},{\"start\":200,\"end\":400},{\"start\":400,\"end\":600}]}" 96x96 \
  "#9b59b6|polygon 48,2 94,48 48,94 2,48" "#8e44ad|polygon 48,8 88,48 48,88 8,48" "#f39c12|polygon 48,2 94,48 48,94 2,48" \
  "#d35400|polygon 48,8 88,48 48,88 8,48" "#95a5a6|polygon 48,2 94,48 48,94 2,48" "#7f8c8d|polygon 48,8 88,48 48,88 8,48"
style subtitle white "{\"text\":\"Subtitle\",\"textColor\":\"#ffffff\",\"strokeColor\":\"#000000\",\"strokeWidth\":3,\"center\":[0.5,0.85]}" 96x32 \
  "#ffffff|rectangle 4,12 92,20"
style subtitle boxed "{\"text\":\"Subtitle\",\"textColor\":\"#ffff00\",\"center\":[0.5,0.85],\"textArea\":[0.05,0.1,0.95,0.9],\"frames\":$(frames 1)}" 192x64 \
  "#2c3e80|roundrectangle 2,2 190,62 12,12"
for type in special subtitle; do
  rm -f "$type/icons.zip"
  (cd "$T/$type-icons" && zip -qrX "$OLDPWD/$type/icons.zip" "${type}_icons")
done

mkdir -p font
cp /usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf font/serif.ttf
cp /usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf font/mono.ttf
