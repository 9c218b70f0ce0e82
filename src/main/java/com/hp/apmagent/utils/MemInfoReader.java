/*
 * Reads total, free and cached memory from /proc/meminfo as byte counts. read scans the start of
 * the file line by line for the three labels and parses each value with parseKilobytes, converting
 * kB to bytes; only memTotal is exposed. Fields are reset to 0 on each read, so a missing label or
 * a failed read leaves 0.
 */
package com.hp.apmagent.utils;

import android.os.StrictMode;

import java.io.FileInputStream;
import java.io.IOException;

class MemInfoReader {
    private long memTotal;
    private long cached;
    private long memFree;

    /**
     * Skips to the first digit on the current line and parses the run of digits: "MemTotal:  2048
     * kB" yields 2048 * 1024 = 2097152; a line with no digits yields 0.
     */
    private long parseKilobytes(byte[] buffer, int offset) {
        for (int i = offset; i < buffer.length; i++) {
            if (buffer[i] == '\n') return 0;
            if (buffer[i] >= '0' && buffer[i] <= '9') {
                int j = i + 1;
                for (; j < buffer.length; j++) {
                    if (buffer[j] < '0' || buffer[j] > '9') break;
                }
                // Multiplying by 1024L widens to long, so totals above about 2 GB in bytes do not
                // overflow int.
                return Integer.parseInt(new String(buffer, 0, i, j - i)) * 1024L;
            }
        }
        return 0;
    }

    private boolean matchesAt(byte[] buffer, int offset, String text) {
        final int N = text.length();
        // Returns false when the label would reach the end of the buffer, so the comparison never
        // indexes past it.
        if (offset + N >= buffer.length) return false;
        for (int i = 0; i < N; i++) {
            if (buffer[offset + i] != text.charAt(i)) return false;
        }
        return true;
    }

    public void read() {
        // Reading /proc/meminfo counts as a disk read under StrictMode; the saved policy is
        // restored in finally.
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskReads();
        try {
            memTotal = 0L;
            memFree = 0L;
            cached = 0L;
            byte[] buffer = new byte[1024];

            FileInputStream is = new FileInputStream("/proc/meminfo");

            // A single read of at most 1024 bytes; labels beyond that are not seen and stay 0.
            int len = is.read(buffer);
            is.close();
            final int BUFLEN = buffer.length;
            int count = 0;

            // Stops after three matches. Each pass skips to the line's newline and i++ moves to
            // the next line start, so labels match only at the start of a line, which keeps
            // "SwapCached" from being taken as "Cached".
            for (int i = 0; i < len && count < 3; i++) {
                if (matchesAt(buffer, i, "MemTotal")) {
                    i += 8;
                    memTotal = parseKilobytes(buffer, i);
                    count++;
                } else if (matchesAt(buffer, i, "MemFree")) {
                    i += 7;
                    memFree = parseKilobytes(buffer, i);
                    count++;
                } else if (matchesAt(buffer, i, "Cached")) {
                    i += 6;
                    cached = parseKilobytes(buffer, i);
                    count++;
                }
                while (i < BUFLEN && buffer[i] != '\n') {
                    i++;
                }
            }
        } catch (java.io.FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            StrictMode.setThreadPolicy(savedPolicy);
        }
    }

    public long getMemTotal() {
        return memTotal;
    }
}
