#!/bin/sh
# Makes the editor's default soundtracks (Debian's ffmpeg): short silent songs in the app's assets,
# soundtrack/1..11.mp3 (one is picked at random) and JLKtrack/01chaowan..08saye.mp3 (the simple
# mode's list), each named with its caption in soundtrack.json / jlktrack.json beside them.
# Run from anywhere: sh stubs/media/make_soundtracks.sh
set -e
cd "$(dirname "$0")/../../src/main/assets"
mp3() { ffmpeg -hide_banner -loglevel error -y -f lavfi -i anullsrc=r=16000:cl=mono -t 2 \
    -c:a libmp3lame -b:a 8k -map_metadata -1 -fflags +bitexact "$1"; }
mkdir -p soundtrack JLKtrack
for i in 1 2 3 4 5 6 7 8 9 10 11; do mp3 soundtrack/$i.mp3; done
for n in 01chaowan 02faxian 03heibai 04huiyi 05jietou 06lvxing 07qingxin 08saye; do mp3 JLKtrack/$n.mp3; done
