/*
 * Stand-in for the maker's microphone recorder (com.rd.xpk.recorder, not part of this project):
 * there is no microphone here, so it records silence. start() notes the time; stop() writes the
 * file, a WAV (8 kHz, 16-bit, mono) of silence as long as the time between start and stop, in
 * whole blocks of 1152 samples as an encoder writes its frames (shorter than one: no sound at all).
 */
package com.rd.xpk.recorder;

import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioRecorder {
    private static final int SAMPLE_RATE = 8000;
    private static final int BYTES_PER_SAMPLE = 2;
    private static final int FRAME = 1152;
    private final File file;
    private long startedAt = -1;

    public AudioRecorder(File file) {
        this.file = file;
    }

    public void start() throws IOException {
        if (startedAt >= 0) {
            throw new IllegalStateException("already recording");
        }
        File folder = file.getParentFile();
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot make " + folder);
        }
        startedAt = SystemClock.uptimeMillis();
    }

    public void stop() throws IOException {
        if (startedAt < 0) {
            throw new IllegalStateException("not recording");
        }
        long ms = SystemClock.uptimeMillis() - startedAt;
        startedAt = -1;
        int dataSize = (int) (ms * SAMPLE_RATE / 1000) / FRAME * FRAME * BYTES_PER_SAMPLE;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes("US-ASCII")).putInt(36 + dataSize).put("WAVE".getBytes("US-ASCII"));
        header.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) 1);
        header.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * BYTES_PER_SAMPLE).putShort((short) BYTES_PER_SAMPLE)
                .putShort((short) 16);
        header.put("data".getBytes("US-ASCII")).putInt(dataSize);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(new byte[dataSize]);
        }
    }
}
