package com.lanlevan.podcast;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * A background lookup of a track's info, kept by the page so that cancelling the progress dialog
 * can cancel it: {@link StreamInfoTask} for a live stream's station, {@link AssetInfoTask} and
 * {@link RemoteInfoTask} for a file's tags. The tags are read from the file's own bytes, its
 * ID3v2 tag at the start and its ID3v1 tag in the last 128 bytes, so no media framework is needed.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** The ID3v2 text frames read, by tag version 2, 3 and 4: title, artist, album, year. */
    private static final String[][] FRAMES = {
            {"TT2", "TP1", "TAL", "TYE"},
            {"TIT2", "TPE1", "TALB", "TYER"},
            {"TIT2", "TPE1", "TALB", "TDRC"},
    };

    private static final Charset[] ENCODINGS = {
            Charset.forName("ISO-8859-1"), Charset.forName("UTF-16"),
            Charset.forName("UTF-16BE"), Charset.forName("UTF-8"),
    };

    /**
     * Reads the tags of the file in {@code in}, whose length is {@code length} bytes, or -1 when
     * unknown. The ID3v2 tag wins; the ID3v1 tag fills in only what it lacks, so the rest of the
     * file is read (or skipped) only when something is still missing.
     */
    static TrackInfo readTags(InputStream in, long length) throws IOException {
        String[] values = new String[4];
        byte[] header = new byte[10];
        int read = readFully(in, header, header.length);
        long position = read;
        byte[] tail = new byte[0];
        if (read == 10 && header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
            byte[] tag = new byte[syncsafe(header, 6)];
            position += readFully(in, tag, tag.length);
            readId3v2(header[3], header[5], tag, values);
        } else {
            tail = keepLast(tail, header, read);
        }
        if (values[0] != null && values[1] != null && values[2] != null && values[3] != null) {
            return new TrackInfo(values[0], values[1], values[2], values[3]);
        }
        if (length > 0) {
            long skip = length - position - 128;
            while (skip > 0) {
                long skipped = in.skip(skip);
                if (skipped <= 0) {
                    break;
                }
                skip -= skipped;
            }
        }
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            tail = keepLast(tail, buffer, count);
        }
        if (tail.length == 128 && tail[0] == 'T' && tail[1] == 'A' && tail[2] == 'G') {
            int[] offsets = {3, 33, 63, 93};
            int[] sizes = {30, 30, 30, 4};
            for (int i = 0; i < 4; i++) {
                if (values[i] == null) {
                    values[i] = text(tail, offsets[i], sizes[i], ENCODINGS[0]);
                }
            }
        }
        return new TrackInfo(values[0], values[1], values[2], values[3]);
    }

    /** Fills the empty values from the text frames of an ID3v2 tag body of the given version. */
    private static void readId3v2(int version, int flags, byte[] tag, String[] values) {
        if (version < 2 || version > 4 || (version == 2 && (flags & 0x40) != 0)) {
            // Unknown versions, and v2.2's compressed tags, have no frames we can read.
            return;
        }
        if (version < 4 && (flags & 0x80) != 0) {
            tag = resynchronise(tag, 0, tag.length);
        }
        int position = 0;
        if ((flags & 0x40) != 0) {
            // An extended header: v2.3 gives its size without the size field, v2.4 with it.
            position = version == 3 ? 4 + plain(tag, 0, 4) : syncsafe(tag, 0);
        }
        String[] ids = FRAMES[version - 2];
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        while (position + headerLength <= tag.length && tag[position] != 0) {
            String id = new String(tag, position, idLength, ENCODINGS[0]);
            int size = version == 2 ? plain(tag, position + 3, 3)
                    : version == 3 ? plain(tag, position + 4, 4) : syncsafe(tag, position + 4);
            int start = position + headerLength;
            position = start + size;
            if (size <= 0 || position > tag.length) {
                break;
            }
            int format = version == 2 ? 0 : tag[start - 1];
            byte[] frame = tag;
            int end = start + size;
            if (version == 3 && (format & 0xc0) != 0 || version == 4 && (format & 0x0c) != 0) {
                // Compressed or encrypted frames are not text we can read.
                continue;
            }
            if (version == 4 && (format & 0x01) != 0) {
                start += 4;
            }
            if (version == 4 && ((format & 0x02) != 0 || (flags & 0x80) != 0)) {
                frame = resynchronise(tag, start, end);
                start = 0;
                end = frame.length;
            }
            for (int i = 0; i < 4; i++) {
                if (values[i] == null && ids[i].equals(id) && end > start && frame[start] >= 0 && frame[start] < 4) {
                    values[i] = text(frame, start + 1, end - start - 1, ENCODINGS[frame[start]]);
                    if (i == 3 && values[i] != null && values[i].length() > 4) {
                        // A v2.4 recording time may carry a month and day after the year.
                        values[i] = values[i].substring(0, 4);
                    }
                }
            }
        }
    }

    /** A tag's text: up to its first NUL, trimmed; null when empty. */
    private static String text(byte[] bytes, int offset, int length, Charset charset) {
        String text = new String(bytes, offset, length, charset);
        int nul = text.indexOf('\u0000');
        if (nul >= 0) {
            text = text.substring(0, nul);
        }
        text = text.trim();
        return text.length() > 0 ? text : null;
    }

    /** Undoes ID3 unsynchronisation: each 0xFF 0x00 pair stands for 0xFF. */
    private static byte[] resynchronise(byte[] bytes, int start, int end) {
        byte[] out = new byte[end - start];
        int length = 0;
        for (int i = start; i < end; i++) {
            out[length++] = bytes[i];
            if (bytes[i] == (byte) 0xff && i + 1 < end && bytes[i + 1] == 0) {
                i++;
            }
        }
        return Arrays.copyOf(out, length);
    }

    private static int syncsafe(byte[] bytes, int offset) {
        return (bytes[offset] & 0x7f) << 21 | (bytes[offset + 1] & 0x7f) << 14
                | (bytes[offset + 2] & 0x7f) << 7 | (bytes[offset + 3] & 0x7f);
    }

    private static int plain(byte[] bytes, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = value << 8 | (bytes[offset + i] & 0xff);
        }
        return value;
    }

    private static int readFully(InputStream in, byte[] buffer, int length) throws IOException {
        int read = 0;
        int count;
        while (read < length && (count = in.read(buffer, read, length - read)) > 0) {
            read += count;
        }
        return read;
    }

    /** The last 128 bytes of what was seen so far, with {@code count} more bytes of {@code chunk}. */
    private static byte[] keepLast(byte[] tail, byte[] chunk, int count) {
        byte[] joined = Arrays.copyOf(tail, tail.length + count);
        System.arraycopy(chunk, 0, joined, tail.length, count);
        return joined.length <= 128 ? joined : Arrays.copyOfRange(joined, joined.length - 128, joined.length);
    }
}
