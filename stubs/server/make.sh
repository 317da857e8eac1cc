#!/bin/sh
# Makes the content server's songs (Debian's ffmpeg): one folder per singer under music/.
# Run from anywhere: sh stubs/server/make.sh
set -e
cd "$(dirname "$0")"
F="ffmpeg -hide_banner -loglevel error -y"
song() { # folder, name, frequency, seconds
  mkdir -p "music/$1"
  $F -f lavfi -i sine=frequency=$3:duration=$4 -c:a libmp3lame -b:a 32k -ac 1 \
     -metadata title="$2" -metadata artist="$1" -fflags +bitexact "music/$1/$2.mp3"
}
song Sample_Band Morning 659 5
song Sample_Band Evening 587 4
song Second_Singer Night 494 6
