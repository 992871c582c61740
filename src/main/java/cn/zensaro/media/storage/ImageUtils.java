/*
 * Downsamples an image file and writes bitmaps as PNG under a root plus a fixed subfolder. First
 * the image bounds are decoded, then an inSampleSize is chosen from a target width, then the full
 * decode runs at that size. Every method except computeSampleSize and decodeAndSave is static
 * synchronized, so these share the class lock; decodeAndSave runs its decode and save steps under
 * it. The save methods return null when the bitmap is null or a write fails.
 */
package cn.zensaro.media.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import cn.zensaro.log.Logger;

public final class ImageUtils {
    // String constants are stored XOR-masked and unmasked once when the class loads
    private static final char[] KEY = {10, 45, 49, 30, 100};
    private static final String[] STRINGS = {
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
    private static final String TAG = STRINGS[1];

    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        int i = 0;
        if (chars.length > 0) do {
            chars[i] ^= KEY[i % 5];
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    /**
     * The target area is (maxWidth*scale) squared; lowerBound is the smallest factor bringing
     * width*height within it, upperBound the largest keeping both sides at least the target width.
     * For maxWidth 150, scale 1.0 and a 1200x900 image: area 22500, lowerBound ceil(sqrt(48)) = 7,
     * upperBound min(8, 6) = 6, so 7 is kept and rounds to 8. A 3000x3000 image gives 20 for both
     * bounds, so 20 is used and rounds to 24.
     */
    public static int computeSampleSize(BitmapFactory.Options options, float scale, int maxWidth) {
        Logger.debug(TAG, new java.lang.StringBuilder(STRINGS[4]).append(scale).append(STRINGS[2]).append(maxWidth).toString());
        int targetWidth = (int) (((float) maxWidth) * scale);
        double targetWidthD = targetWidth;
        int maxNumOfPixels = (int) Math.pow(targetWidthD, 2.0);
        double width = options.outWidth;
        double height = options.outHeight;
        int lowerBound = maxNumOfPixels == -1 ? 1 : (int) Math.ceil(Math.sqrt(width * height / ((double) maxNumOfPixels)));
        int upperBound = targetWidth == -1 ? 128 : (int) Math.min(Math.floor(width / targetWidthD), Math.floor(height / targetWidthD));
        int initialSize = lowerBound;
        if (upperBound >= lowerBound) {
            if (maxNumOfPixels == -1 && targetWidth == -1) {
                initialSize = 1;
            } else if (targetWidth != -1) {
                initialSize = upperBound;
            }
        }
        int sampleSize;
        // Factors up to 8 become the next power of two (3 to 4, 7 to 8), larger ones the next
        // multiple of 8.
        if (initialSize <= 8) {
            sampleSize = 1;
            while (sampleSize < initialSize) {
                sampleSize <<= 1;
            }
        } else {
            sampleSize = ((initialSize + 7) / 8) * 8;
        }
        Logger.debug(TAG, new java.lang.StringBuilder(STRINGS[5]).append(options.outWidth).append(STRINGS[3]).append(options.outHeight).toString());
        Logger.debug(TAG, new java.lang.StringBuilder(STRINGS[0]).append(sampleSize).toString());
        return sampleSize;
    }

    /**
     * The caller's options, or a new one, is changed to bounds-only mode and receives
     * outWidth/outHeight from a header-only decode; a separate options object then decodes the
     * pixels at the computed sample size.
     */
    public static synchronized Bitmap decodeSampledBitmap(String imagePath, BitmapFactory.Options options, int maxSize, float scale) {
        if (options == null) {
            options = new BitmapFactory.Options();
        }
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = computeSampleSize(options, scale, maxSize);
        decodeOptions.outWidth = options.outWidth;
        decodeOptions.outHeight = options.outHeight;
        decodeOptions.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imagePath, decodeOptions);
    }

    public static synchronized String saveBitmap(String mediaRoot, Bitmap bitmap, String fileName) {
        return writeBitmapToFile(mediaRoot, bitmap, STRINGS[7], fileName);
    }

    /**
     * No separator is inserted between root, subDir and fileName, so those strings must carry
     * their own. An existing file is overwritten, since createNewFile then just returns false and
     * the stream truncates it.
     */
    private static synchronized String writeBitmapToFile(String root, Bitmap bitmap, String subDir, String fileName) {
        if (bitmap == null) {
            return null;
        }
        String result = null;
        FileOutputStream outputStream = null;
        try {
            File fileDir = new File(root + "" + subDir);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            File imgFile = new File(fileDir.getAbsoluteFile() + "" + fileName);
            imgFile.createNewFile();
            outputStream = new FileOutputStream(imgFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, outputStream);
            outputStream.flush();
            result = imgFile.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * The limit is fixed at 150 before scaling and the output goes to the STRINGS[8] subfolder.
     * The bitmap is recycled after saving, and null is returned when decoding fails.
     */
    public static String decodeAndSave(String imagePath, BitmapFactory.Options options, float scale, String fileName, String localPath) {
        Bitmap bm = decodeSampledBitmap(imagePath, options, 150, scale);
        String path = null;
        if (bm != null) {
            path = saveBitmapToImages(localPath, bm, fileName);
            bm.recycle();
        }
        return path;
    }

    public static synchronized String saveBitmapToCache(String mediaRoot, Bitmap bitmap, String fileName) {
        return writeBitmapToFile(mediaRoot, bitmap, STRINGS[6], fileName);
    }

    private static synchronized String saveBitmapToImages(String mediaRoot, Bitmap bitmap, String fileName) {
        return writeBitmapToFile(mediaRoot, bitmap, STRINGS[8], fileName);
    }
}
