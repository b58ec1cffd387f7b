#!/usr/bin/env bash
# Makes the example's inputs in /tmp/easyaudio: a 22050 Hz mono voice, a short background tune and
# TTS meldata (speaker 1, one chunk of 40 mel frames) in the SpeakerInput layout.
set -euo pipefail
dir=/tmp/easyaudio
mkdir -p "$dir"
ffmpeg -y -v error -f lavfi -i "sine=frequency=441:duration=3" -ar 22050 -ac 1 "$dir/voice.wav"
ffmpeg -y -v error -f lavfi -i "sine=frequency=660:duration=1.5" -ac 2 -c:a libmp3lame "$dir/bgm.mp3"
python3 - "$dir/mel.bin" <<'PY'
import struct, sys
frames = 40
data = struct.pack("<hhh", 1, 1, 2048) + struct.pack("<512f", *[0.1] * 512)
data += struct.pack("<hhi", 1, 1, 192 * frames * 4) + struct.pack("<%df" % (192 * frames), *[0.2] * (192 * frames))
open(sys.argv[1], "wb").write(data)
PY
