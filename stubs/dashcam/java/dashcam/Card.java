/*
 * Stand-in for the Wi-Fi dashcam device (not app code): its H.264 clip split into access units,
 * and its SD card (a folder standing for /mnt/sdmmc) with recordings in the SYWR chunk format.
 */
package dashcam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

final class Card {
    static final String[] VIDEO_DIRS = {"usr/camvideo", "usr/hitvideo", "usr/camphoto"};
    static final String[] OTHER_DIRS = {"rtmsg", "sound", "update"};

    static final class Frame {
        final int type; // 14 key frame (IDR with SPS), 15 other
        final byte[] data;

        Frame(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    private Card() {
    }

    /**
     * Splits Annex B H.264 into access units: a new unit starts at the first non-VCL NAL (SEI, SPS,
     * PPS, AUD) after a slice, or at a slice with first_mb_in_slice 0 after a slice.
     */
    static List<Frame> splitClip(byte[] d) {
        List<Frame> out = new ArrayList<Frame>();
        int auStart = -1;
        boolean prevVcl = false, idr = false, sps = false;
        for (int i = 0; i + 3 < d.length; i++) {
            if (d[i] != 0 || d[i + 1] != 0 || d[i + 2] != 1) {
                continue;
            }
            int sc = i > 0 && d[i - 1] == 0 ? i - 1 : i;
            int type = d[i + 3] & 0x1F;
            boolean vcl = type >= 1 && type <= 5;
            boolean firstMb0 = (d[Math.min(i + 4, d.length - 1)] & 0x80) != 0;
            if (auStart < 0 || (prevVcl && (!vcl || firstMb0) && type >= 1 && type <= 9)) {
                if (auStart >= 0) {
                    out.add(frame(d, auStart, sc, idr && sps));
                }
                auStart = sc;
                idr = sps = false;
            }
            idr |= type == 5;
            sps |= type == 7;
            prevVcl = vcl;
            i += 2;
        }
        if (auStart >= 0) {
            out.add(frame(d, auStart, d.length, idr && sps));
        }
        return out;
    }

    private static Frame frame(byte[] d, int from, int to, boolean key) {
        byte[] b = new byte[to - from];
        System.arraycopy(d, from, b, 0, b.length);
        return new Frame(key ? 14 : 15, b);
    }

    /** 512-byte header ("SYWR", frame count at 4), then "00dc"/"00db" + LE length + access unit. */
    static byte[] recording(List<Frame> frames) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] head = new byte[512];
        System.arraycopy("SYWR".getBytes(Dashcam.UTF8), 0, head, 0, 4);
        putInt(head, 4, frames.size());
        bo.write(head, 0, 512);
        byte[] len = new byte[4];
        for (Frame f : frames) {
            byte[] tag = (f.type == 14 ? "00dc" : "00db").getBytes(Dashcam.UTF8);
            bo.write(tag, 0, 4);
            putInt(len, 0, f.data.length);
            bo.write(len, 0, 4);
            bo.write(f.data, 0, f.data.length);
        }
        return bo.toByteArray();
    }

    /**
     * Fills an empty card: each video folder gets recordings named by their hex start time plus a
     * two-digit index ("5f5e100000.avi"; DrivingFileActivityEx lists camvideo names only when
     * longer than 12 characters) with the thumbnail "<8 hex>.jpg" beside each.
     */
    static void populate(File card, List<Frame> frames, File thumb) throws IOException {
        for (String d : OTHER_DIRS) {
            new File(card, d).mkdirs();
        }
        if (new File(card, VIDEO_DIRS[0]).isDirectory()) {
            return;
        }
        byte[] video = recording(frames);
        byte[] jpg = Files.readAllBytes(thumb.toPath());
        long base = System.currentTimeMillis() / 1000 / 60 * 60 - 3600;
        for (int f = 0; f < VIDEO_DIRS.length; f++) {
            File dir = new File(card, VIDEO_DIRS[f]);
            dir.mkdirs();
            for (int k = 0; k < (f == 0 ? 3 : 2); k++) {
                long t = base - (f * 10 + k) * 120;
                String hex = String.format("%08x", t);
                write(new File(dir, hex + String.format("%02d", k) + ".avi"), video, t);
                write(new File(dir, hex + ".jpg"), jpg, t);
            }
        }
    }

    /** Format: deletes every file on the card, keeping the folders. */
    static void wipe(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    wipe(f);
                } else {
                    f.delete();
                }
            }
        }
    }

    private static void write(File f, byte[] data, long seconds) throws IOException {
        OutputStream o = new FileOutputStream(f);
        try {
            o.write(data);
        } finally {
            o.close();
        }
        f.setLastModified(seconds * 1000);
    }

    static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }
}
