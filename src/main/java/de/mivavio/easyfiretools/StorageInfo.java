/*
 * Measures storage sizes. A local directory is measured with du, or by summing files recursively
 * if that fails. Remote directory size and free space are parsed from adb command output. Local
 * free space comes from StatFs. All results are bytes except remoteDirectorySizeKb, and the remote
 * methods return -1 when the output does not match.
 */
package de.mivavio.easyfiretools;

import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class StorageInfo {
    static long directorySize(File dir) {
        long size = 0;
        Process p = null;
        try {
            // du -sk prints the size in kilobytes and then the path, so "12 /dir" becomes 12 *
            // 1024 = 12288 bytes.
            p = Runtime.getRuntime().exec("du -sk " + dir.getAbsolutePath());
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            Pattern sizePattern = Pattern.compile("(\\d+).*");
            // If du prints nothing, readLine returns null, the matcher throws, and the catch leads
            // to the fallback below.
            Matcher sizeMatcher = sizePattern.matcher(reader.readLine());
            if (sizeMatcher.matches()) {
                String sizeStr = sizeMatcher.group(1);
                return (sizeStr != null) ? Long.parseLong(sizeStr) * 1024L : size;
            }
        } catch (Exception ex) {
            // fall back to summing up the directory contents
        } finally {
            // Also closes the process's streams.
            if (p != null) {
                p.destroy();
            }
        }
        File[] listFile = dir.listFiles();
        if (listFile == null) {
            listFile = new File[0];
        }

        // Adds each entry's own length, plus the recursive size of subdirectories, each of which
        // again tries du first.
        for (File file : listFile) {
            size += file.length();
            if (file.isDirectory()) {
                size += directorySize(file);
            }
        }
        return size;
    }

    static long remoteDirectorySizeKb(String path) {
        String rsp = DeviceUtils.runCommandOutput(AdbCommands.diskUsage(path));
        Pattern sizePattern = Pattern.compile("(\\d+).*");
        Matcher sizeMatcher = sizePattern.matcher(rsp);
        if (sizeMatcher.matches()) {
            String sizeStr = sizeMatcher.group(1);
            // Returns kilobytes as printed, with no conversion to bytes.
            return (sizeStr != null) ? Long.parseLong(sizeStr) : -1L;
        } else {
            return -1L;
        }
    }

    static long availableBytes(File dir) {
        StatFs statFs = new StatFs(dir.getPath());
        long blockSize = statFs.getBlockSizeLong();
        long availableBlocks = statFs.getAvailableBlocksLong();

        // Counts only blocks available to the app, not all free blocks.
        return blockSize * availableBlocks;
    }

    static long remoteFreeBytes() {
        String rsp = DeviceUtils.runCommandOutput(AdbCommands.dataFreeStats());
        // Needs a single line, since "." does not match newlines. The greedy ".*" uses the last ":
        // digits" group, so "Data-Free: 2048K" gives 2048 * 1024 = 2097152 bytes.
        Pattern sizePattern = Pattern.compile(".*: (\\d+).*");
        Matcher sizeMatcher = sizePattern.matcher(rsp);
        if (sizeMatcher.matches()) {
            String sizeStr = sizeMatcher.group(1);
            return (sizeStr != null) ? Long.parseLong(sizeStr) * 1024L : -1L;
        } else {
            return -1L;
        }
    }
}
