/*
 * Builds directory paths for per-target media and performs file operations on them: writing
 * bitmaps as PNG, copying and reading files, and deleting a target's whole tree. joinPaths puts a
 * root, a fixed folder, uid, appKey and a key made of targetType followed by targetId ahead of any
 * subfolder. The path parts come from the STRINGS table, which is unmasked at class load. The path
 * builders only return strings; directories are created only when saveBitmapToFile,
 * ensureFileInDir or copyFile runs.
 */
package cn.zensaro.media.storage;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import cn.zensaro.log.Logger;

public final class FileUtils {
    // String constants are stored XOR-masked and unmasked once when the class loads
    private static final char[] KEY = {77, 116, 120, 2, 82};
    /**
     * Entries are used only by index: 3 is shared by both suffixes and the cache and image
     * builders, 8 starts every joinPaths result, and 4, 5, 0 and 7 end the builders' paths.
     */
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };
    private static final String TAG = STRINGS[2];
    private static final String cacheSuffix = File.separator + STRINGS[3] + File.separator + decode("");
    private static final String imageSuffix = File.separator + STRINGS[3] + File.separator + decode("");
    /**
     * Public and reassignable; set at class load by turning the external storage directory File
     * into a String through the "" concatenation.
     */
    public static String externalRoot = (Environment.getExternalStorageDirectory() + "");

    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        int i = 0;
        if (chars.length > 0) do {
            // Each char is XORed with the key char at its index modulo 5, so the key repeats every
            // five chars; an empty input skips the loop.
            chars[i] ^= KEY[i % 5];
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    /**
     * Returns null on a null argument or a write failure, otherwise the file written as PNG at
     * quality 100; an error while closing is only logged and the file is still returned.
     */
    public static File saveBitmapToFile(Bitmap bitmap, String fullPath) {
        if (bitmap == null || fullPath == null) {
            return null;
        }
        File file = new File(fullPath);
        BufferedOutputStream bos = null;
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            }
            bos = new BufferedOutputStream(new FileOutputStream(file));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        } catch (IOException e) {
            Logger.error(TAG, STRINGS[6], e);
            return null;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    Logger.debug(TAG, e.getMessage(), e);
                }
            }
        }
        return file;
    }

    /**
     * Creates the missing directory chain but not the file, so the returned File may not exist
     * yet.
     */
    public static File ensureFileInDir(String path, String filename) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(path, filename);
    }

    /**
     * Empty or null segments are skipped, e.g. ("/r", "u", "", "t7") gives /r, STRINGS[8], u, t7
     * joined by the separator.
     */
    private static String joinPaths(String root, String... segments) {
        String result = root + File.separator + STRINGS[8];
        for (String part : segments) {
            if (!TextUtils.isEmpty(part)) {
                result = result + File.separator + part;
            }
        }
        return result;
    }

    /**
     * Children go first because a directory can only be deleted when empty; a null listFiles
     * result just skips to deleting the target, and failures are logged rather than thrown.
     */
    private static void deleteRecursively(File target) {
        File[] children = target.isDirectory() ? target.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (!target.delete()) {
            Logger.debug(TAG, new java.lang.StringBuilder(STRINGS[1]).append(target).toString());
        }
    }

    /**
     * Overwrites dst and creates its parents if dst is new; any IOException reaches the caller
     * once the finally block has closed the streams.
     */
    public static void copyFile(File src, File dst) throws IOException {
        Logger.debug(TAG, new java.lang.StringBuilder(STRINGS[9]).append(src).append(STRINGS[10]).append(dst).toString());
        if (!dst.exists()) {
            dst.getParentFile().mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[1024];
            while (true) {
                int len = in.read(buf);
                if (len <= 0) {
                    break;
                }
                out.write(buf, 0, len);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Removes everything under the target folder that the build*Path methods extend with their
     * subfolders.
     */
    public static void deleteFileAt(String root, String uid, String targetType, String targetId, String appKey) {
        String filePath = "";
        if (!TextUtils.isEmpty(targetId) && targetType != null) {
            // Type and id are joined with no separator, e.g. "1" and "abc" give the folder "1abc".
            filePath = joinPaths(root, uid, appKey, targetType + "" + targetId);
        }
        deleteRecursively(new File(filePath));
    }

    /**
     * Loads the whole file into memory; returns null when the file is missing or a read fails.
     */
    public static byte[] readFileBytes(String filePath) {
        try (FileInputStream fis = new FileInputStream(new File(filePath))) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] temp = new byte[1024];
            while (true) {
                int n = fis.read(temp);
                if (n == -1) {
                    break;
                }
                baos.write(temp, 0, n);
            }
            baos.close();
            return baos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e2) {
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * uid is used as a raw path prefix, not joined under any root.
     */
    public static String appendImageSuffix(String uid) {
        return uid + imageSuffix;
    }

    public static String joinImagePath(String base, String fileName) {
        return appendImageSuffix(base) + File.separator + fileName;
    }

    /**
     * Returns "" when targetId is empty or targetType is null; otherwise it matches buildCachePath
     * except that it ends in STRINGS[5].
     */
    public static String buildImagePath(String root, String uid, String targetType, String targetId, String appKey) {
        if (TextUtils.isEmpty(targetId) || targetType == null) {
            return "";
        }
        return joinPaths(root, uid, appKey, targetType + "" + targetId, STRINGS[3], STRINGS[5]);
    }

    public static String appendCacheSuffix(String uid) {
        return uid + cacheSuffix;
    }

    public static String joinCachePath(String base, String fileName) {
        return appendCacheSuffix(base) + File.separator + fileName;
    }

    public static String buildCachePath(String root, String uid, String targetType, String targetId, String appKey) {
        if (TextUtils.isEmpty(targetId) || targetType == null) {
            return "";
        }
        return joinPaths(root, uid, appKey, targetType + "" + targetId, STRINGS[3], STRINGS[4]);
    }

    public static String buildTempPath(String root, String uid, String targetType, String targetId, String appKey) {
        if (TextUtils.isEmpty(targetId) || targetType == null) {
            return "";
        }
        return joinPaths(root, uid, appKey, targetType + "" + targetId, STRINGS[0]);
    }

    public static String buildAltPath(String root, String uid, String targetType, String targetId, String appKey) {
        if (TextUtils.isEmpty(targetId) || targetType == null) {
            return "";
        }
        return joinPaths(root, uid, appKey, targetType + "" + targetId, STRINGS[7]);
    }
}
