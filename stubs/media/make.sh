#!/bin/sh
# Makes the sample media that the start puts on the device's storage (Debian's ffmpeg):
# two short videos, three photos and two songs. Run from anywhere: sh stubs/media/make.sh
set -e
cd "$(dirname "$0")"
F="ffmpeg -hide_banner -loglevel error -y"
V="-c:v libx264 -profile:v baseline -pix_fmt yuv420p -crf 35 -r 15 -c:a aac -b:a 24k -ac 1 -map_metadata -1 -fflags +bitexact"

# videos: a 3 s test pattern (landscape, 440 Hz tone) and a 5 s colour-bar clip (portrait, 880 Hz tone)
$F -f lavfi -i testsrc=size=320x240:rate=15:duration=3 -f lavfi -i sine=frequency=440:duration=3 \
   $V -metadata creation_time=2024-05-01T10:00:00Z -shortest video_pattern.mp4
$F -f lavfi -i smptebars=size=240x320:rate=15:duration=5 -f lavfi -i sine=frequency=880:duration=5 \
   $V -metadata creation_time=2024-05-02T10:00:00Z -shortest video_bars.mp4

# photos: three sizes and colours
$F -f lavfi -i testsrc2=size=640x480 -frames:v 1 -q:v 8 photo_pattern.jpg
$F -f lavfi -i mandelbrot=size=360x480 -frames:v 1 -q:v 12 photo_mandelbrot.jpg
$F -f lavfi -i color=c=0x2e8b57:size=320x320 -frames:v 1 -q:v 8 photo_green.jpg

# songs: 6 s at 523 Hz and 8 s at 392 Hz, with titles
$F -f lavfi -i sine=frequency=523:duration=6 -c:a libmp3lame -b:a 32k -ac 1 \
   -metadata title="Sample Song C" -metadata artist="Sample" song_c.mp3
$F -f lavfi -i sine=frequency=392:duration=8 -c:a libmp3lame -b:a 32k -ac 1 \
   -metadata title="Sample Song G" -metadata artist="Sample" song_g.mp3

# the videos' first frames, for a host without a video decoder (Robolectric) to hand out as frames
mkdir -p frames
$F -i video_pattern.mp4 -frames:v 1 -q:v 8 frames/video_pattern.jpg
$F -i video_bars.mp4 -frames:v 1 -q:v 8 frames/video_bars.jpg
