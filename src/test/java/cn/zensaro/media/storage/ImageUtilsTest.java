package cn.zensaro.media.storage;

import static org.junit.Assert.assertEquals;

import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// A thumbnail's sample size (MediaDownloader.downloadThumbnail): the next power of two up to 8, then the next multiple of 8.
@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
    private static int sampleSize(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        // 150 is the thumbnail's side. For example, 450 / 150 = 3 is rounded up to 4, and 1500 /
        // 150 = 10 is past 8, so it goes to 16.
        return ImageUtils.computeSampleSize(options, 1f, 150);
    }

    @Test
    public void sampleSizeRoundsUp() {
        assertEquals(4, sampleSize(450, 450)); // 3 times the 150 px thumbnail
        assertEquals(16, sampleSize(1500, 1500)); // 10 times
    }
}
