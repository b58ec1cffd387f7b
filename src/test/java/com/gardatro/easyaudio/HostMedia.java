/*
 * Gives Robolectric media behaviour backed by real files. read turns a file into 16-bit PCM,
 * parsing a PCM WAV directly and converting anything else through ffmpeg first. That PCM feeds
 * three consumers: FileExtractor, the MediaPlayer duration provider, and MediaStoreRows.
 * FileExtractor hands the PCM out in 1024-frame chunks tagged "audio/raw", and install registers a
 * decoder for that MIME type that copies input to output. Decoding an extracted track therefore
 * returns the same samples. install must run before the app is started, and setDataSource before
 * any other extractor call.
 */
package com.gardatro.easyaudio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * The host's part that Robolectric lacks: a media extractor for real files (WAV read directly, other
 * formats decoded to 16-bit PCM with Debian's ffmpeg) with true sample times and seeking, a pass-through
 * PCM decoder, MediaPlayer durations taken from the file, and MediaStore's audio rows for the files of a
 * folder. Each test class and the launcher run with {@code @Config(shadows = HostMedia.FileExtractor.class)}.
 */
public class HostMedia {
    /**
     * Every track format uses this MIME type, which is the one install registers the pass-through
     * decoder for.
     */
    static final String MIME = "audio/raw";
    /**
     * Each extracted sample is this many frames, and the last one may be shorter; at 44100 Hz
     * stereo that is 4096 bytes, about 23.2 ms.
     */
    static final int CHUNK_FRAMES = 1024;

    /** 16-bit little-endian PCM. */
    public static final class Pcm {
        public int rate;
        public int channels;
        public byte[] data;

        long durationUs() {
            // Works in long and divides to whole frames first; for example, 176400 stereo bytes at
            // 44100 Hz are 44100 frames, giving 1000000 µs. A 501 s file would overflow int
            // arithmetic.
            return data.length / (2L * channels) * 1000000L / rate;
        }
    }

    public static Pcm read(String path) throws IOException {
        // A PCM WAV is taken as is, without starting ffmpeg.
        Pcm pcm = parseWav(Files.readAllBytes(new File(path).toPath()));
        if (pcm != null) {
            return pcm;
        }
        File wav = File.createTempFile("host", ".wav");
        try {
            // Drops any video stream and converts the audio to a 16-bit little-endian PCM WAV in a
            // temporary file.
            Process p = new ProcessBuilder("ffmpeg", "-y", "-nostdin", "-v", "error", "-i", path, "-vn",
                    "-acodec", "pcm_s16le", "-f", "wav", wav.getPath()).redirectErrorStream(true).start();
            // Draining the merged output keeps ffmpeg from stalling on a full pipe before waitFor
            // returns.
            p.getInputStream().transferTo(OutputStream.nullOutputStream());
            // A failed conversion and a result that is not 16-bit PCM both end as IOException,
            // which is how a file without audio reaches callers.
            if (p.waitFor() != 0 || (pcm = parseWav(Files.readAllBytes(wav.toPath()))) == null) {
                throw new IOException("no audio in " + path);
            }
            return pcm;
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            // The temporary WAV is removed on every path, after its bytes have been read.
            wav.delete();
        }
    }

    /** The PCM of a 16-bit PCM WAV file, or null for anything else. */
    static Pcm parseWav(byte[] b) {
        // Files shorter than 12 bytes, or without "RIFF" at 0 and "WAVE" at 8, are not WAVs.
        if (b.length < 12 || !new String(b, 0, 4).equals("RIFF") || !new String(b, 8, 4).equals("WAVE")) {
            return null;
        }
        ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        Pcm pcm = new Pcm();
        boolean pcm16 = false;
        // Walks the chunks from byte 12; each one has a 4-byte id and a 4-byte little-endian size,
        // followed by its body.
        for (int pos = 12; pos + 8 <= b.length; ) {
            String id = new String(b, pos, 4);
            int size = buf.getInt(pos + 4);
            int body = pos + 8;
            if (id.equals("fmt ")) {
                // Only format tag 1 (integer PCM) with 16 bits per sample at body offset 14
                // counts.
                pcm16 = buf.getShort(body) == 1 && buf.getShort(body + 14) == 16;
                pcm.channels = buf.getShort(body + 2);
                pcm.rate = buf.getInt(body + 4);
            } else if (id.equals("data")) {
                // A negative size, or one running past the file's end, takes the rest of the file.
                int len = size < 0 || body + size > b.length ? b.length - body : size;
                // Trims to whole frames, e.g. 10 stereo bytes become 8. Math.max keeps the divisor
                // non-zero when no fmt chunk came first.
                pcm.data = new byte[len - len % (2 * Math.max(1, pcm.channels))];
                System.arraycopy(b, body, pcm.data, 0, pcm.data.length);
                // Stops at the first data chunk and returns null unless a 16-bit PCM fmt chunk
                // preceded it.
                return pcm16 ? pcm : null;
            }
            // Chunk bodies are padded to even length, so a 5-byte body moves to body + 6.
            pos = body + size + (size & 1);
        }
        return null;
    }

    /** Registers the decoder, the players' durations and, given a folder, MediaStore's audio rows. */
    public static void install(File musicFolder) {
        // The decoder copies each input buffer to its output unchanged, using 16384-byte buffers.
        ShadowMediaCodec.addDecoder(MIME, new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                // The player's path is read reflectively from the data source, and the duration is
                // passed in milliseconds.
                String path = ReflectionHelpers.getField(source, "dataSource");
                return new ShadowMediaPlayer.MediaInfo((int) (read(path).durationUs() / 1000), 0);
            } catch (Exception e) {
                return null;
            }
        });
        if (musicFolder != null) {
            // onCreate reads this static, so it must be set before setupContentProvider creates
            // the provider.
            MediaStoreRows.folder = musicFolder;
            Robolectric.setupContentProvider(MediaStoreRows.class, "media");
        }
    }

    @Implements(MediaExtractor.class)
    public static class FileExtractor {
        /**
         * Null until setDataSource succeeds; a failing read throws and leaves the extractor
         * without tracks.
         */
        private Pcm pcm;
        private boolean selected;
        /**
         * Index of the current chunk, from which both the byte offset and the sample time are
         * derived.
         */
        private int chunk;

        @Implementation
        protected void setDataSource(String path) throws IOException {
            pcm = read(path);
        }

        @Implementation
        protected int getTrackCount() {
            return pcm == null ? 0 : 1;
        }

        @Implementation
        protected MediaFormat getTrackFormat(int index) {
            MediaFormat format = MediaFormat.createAudioFormat(MIME, pcm.rate, pcm.channels);
            format.setLong(MediaFormat.KEY_DURATION, pcm.durationUs());
            return format;
        }

        @Implementation
        protected void selectTrack(int index) {
            selected = true;
        }

        private int chunkBytes() {
            return CHUNK_FRAMES * 2 * pcm.channels;
        }

        private boolean hasSample() {
            // No sample exists before selectTrack or once the chunk starts at or past the end; the
            // long product avoids int overflow.
            return selected && (long) chunk * chunkBytes() < pcm.data.length;
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            if (!hasSample()) {
                return -1;
            }
            int start = chunk * chunkBytes();
            int len = Math.min(chunkBytes(), pcm.data.length - start);
            // Writes through a duplicate so the caller's buffer state doesn't matter, then sets
            // the buffer's window to exactly the bytes written.
            ByteBuffer target = buffer.duplicate();
            target.clear();
            target.position(offset);
            target.put(pcm.data, start, len);
            buffer.clear();
            buffer.position(offset);
            buffer.limit(offset + len);
            return len;
        }

        @Implementation
        protected long getSampleTime() {
            // For example, chunk 43 at 44100 Hz is 43 × 1024 × 1000000 / 44100 = 998458 µs.
            return hasSample() ? (long) chunk * CHUNK_FRAMES * 1000000L / pcm.rate : -1;
        }

        @Implementation
        protected boolean advance() {
            // Moving past the end makes later reads return -1 and sample times -1.
            chunk++;
            return hasSample();
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // Rounds down to the chunk containing timeUs, whatever the mode. At 44100 Hz, 1000000
            // µs gives chunk 43, whose sample time is 998458 µs.
            chunk = (int) (timeUs * pcm.rate / 1000000L / CHUNK_FRAMES);
        }
    }

    /**
     * MediaStore's audio rows for the files in a folder when the provider starts, each with the duration
     * the host reads. Files under the app's works folder, which the scanner has not read yet, have none.
     */
    public static class MediaStoreRows extends ContentProvider {
        static File folder;
        private File[] files;

        @Override
        public boolean onCreate() {
            // The listing is taken once, when the provider is created, and matches the extension
            // case-insensitively; files added later get no row.
            files = folder.listFiles((dir, name) -> name.matches("(?i).*\\.(mp3|wav|m4a|aac|flac|ogg)"));
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_display_name", "title", "title_key",
                    "album", "artist", "_size", "duration", "_data", "album_id"});
            String works = getContext().getExternalFilesDir("works").getAbsolutePath();
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                long duration = 0;
                try {
                    // Durations are in milliseconds. Files under the works folder get 0, and files
                    // the host can't read keep the initial 0.
                    duration = f.getAbsolutePath().startsWith(works) ? 0 : read(f.getPath()).durationUs() / 1000;
                } catch (IOException ignore) {
                    // a file removed since the scan, or with no audio, keeps its row
                }
                // The title drops only the last extension, so "a.b.mp3" becomes "a.b".
                String title = f.getName().replaceFirst("\\.[^.]*$", "");
                // _id counts from 1 in listing order.
                cursor.addRow(new Object[]{i + 1, f.getName(), title, title.toLowerCase(), "", "", f.length(),
                        duration, f.getAbsolutePath(), 0});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are accepted but change nothing: insert answers null, and delete and update
         * answer 0.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
