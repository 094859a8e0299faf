// Stand-in for the agent host's API, which is not part of this project (see README).
package com.valrivik.agent.client.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the agent host's utilities, the members its extensions call.
 */
public class Utils {

    public static boolean deleteFileOrDirectory(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileOrDirectory(child);
            }
        }
        return file.delete();
    }

    public static void extractZip(ZipInputStream zip, File targetDir) throws IOException {
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            File target = new File(targetDir, entry.getName());
            if (entry.isDirectory()) {
                target.mkdirs();
            } else {
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                try {
                    copy(zip, out);
                } finally {
                    out.close();
                }
            }
        }
    }

    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // Nothing to do on a failed close
            }
        }
    }

    /**
     * Copies a directory's files into dest, or one file to dest.
     */
    public static void copyFile(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            dest.mkdirs();
            for (File child : src.listFiles()) {
                copyFile(child, new File(dest, child.getName()));
            }
        } else if (!src.exists()) {
            throw new FileNotFoundException(src.getPath());
        } else {
            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dest);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
    }

    /**
     * "+1.5" accepts that version or a later one; a version without "+" only itself.
     */
    public static boolean isSupportedJRE(String versions) {
        if (versions.startsWith("+")) {
            return checkVersion(versions.substring(1));
        }
        return feature(System.getProperty("java.specification.version")) == feature(versions);
    }

    /**
     * True when the running Java is at least the given version, "1.6" or "17" alike.
     */
    public static boolean checkVersion(String version) {
        return feature(System.getProperty("java.specification.version")) >= feature(version);
    }

    private static int feature(String version) {
        String[] parts = version.split("\\.");
        return Integer.parseInt("1".equals(parts[0]) && parts.length > 1 ? parts[1] : parts[0]);
    }

    public static boolean isNullOrTrimmedBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * Makes a value safe inside double quotes on a cmd.exe line: a quote is doubled, so it
     * cannot end the quoted argument.
     */
    public static String escapeForCmdPrompt(String value) {
        return value.replace("\"", "\"\"");
    }
}
