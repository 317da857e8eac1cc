#!/bin/sh
# Makes the content server's transition and theme packages (Debian's ImageMagick, zip, ffmpeg):
# plain placeholders, no real art. Run from anywhere: sh stubs/server/make_themes_transitions.sh
set -e
cd "$(dirname "$0")"
T=$(mktemp -d)
png() { # file, size, colour
  convert -size "$2" xc:"$3" -strip -define png:exclude-chunks=date,time "png:$1"
}
transition() { # name, colour: transition/<name>.zip (icon.png, <name>.kxfx) and its icon
  mkdir -p "$T/$1"
  png "$T/$1/icon.png" 48x48 "$2"
  png "$T/$1/$1.kxfx" 64x64 "$2"
  cp "$T/$1/icon.png" "transition/$1.png"
  rm -f "transition/$1.zip"
  (cd "$T/$1" && zip -q -X -D "$OLDPWD/transition/$1.zip" icon.png "$1.kxfx")
}
theme() { # folder, colour, configuration: theme/<folder>.zip (<folder>/ with the json, icon, title)
  mkdir -p "$T/themes/$1"
  png "$T/themes/$1/icon.png" 48x48 "$2"
  convert -size 640x360 xc:none -fill "$2" -draw "rectangle 64,144 576,216" -strip \
    -define png:exclude-chunks=date,time "$T/themes/$1/title.png"
  printf '%s\n' "$3" > "$T/themes/$1/$1.json"
  cp "$T/themes/$1/icon.png" "theme/$1.png"
  rm -f "theme/$1.zip"
  (cd "$T/themes" && zip -q -X -D -r "$OLDPWD/theme/$1.zip" "$1")
}
transition Ripple '#7e57c2'
transition Shutter '#ec407a'
ffmpeg -hide_banner -loglevel error -y -f lavfi -i sine=frequency=440:duration=2 -c:a libmp3lame -b:a 32k -ac 1 \
  -fflags +bitexact "$T/music.mp3"
mkdir -p "$T/themes/Sunny" && cp "$T/music.mp3" "$T/themes/Sunny/music.mp3"
theme Sunny '#ffb300' '{"theme": "Sunny", "effect": 1, "duration": 2000, "music": "music.mp3", "titles": [{"text": "Sunny day", "size": 36, "start": 0, "end": 2000, "rect": [0.1, 0.4, 0.9, 0.6], "image": "title.png"}]}'
theme Starry '#3949ab' '{"theme": "Starry", "effect": 2, "duration": 3000, "titles": [{"text": "Starry night", "size": 32, "start": 500, "end": 3000, "rect": [0.1, 0.4, 0.9, 0.6], "image": "title.png"}]}'
rm -rf "$T"
