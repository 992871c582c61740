package cn.zensaro.media.storage;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savedImageIsDecodedDownSampledToTheMaxSize() {
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        String path = ImageUtils.saveBitmap(tmp.getRoot().getPath() + "/", bitmap, "img.png");
        assertEquals(100, ImageUtils.decodeSampledBitmap(path, null, 100, 1f).getWidth());
    }
}
