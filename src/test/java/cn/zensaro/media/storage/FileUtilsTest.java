package cn.zensaro.media.storage;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copyFileCreatesTheTargetDirectoryAndCopiesTheBytes() throws Exception {
        File src = tmp.newFile("voice.amr");
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        Files.write(src.toPath(), data);
        File dst = new File(tmp.getRoot(), "a/b/voice.amr");
        FileUtils.copyFile(src, dst);
        assertArrayEquals(data, FileUtils.readFileBytes(dst.getPath()));
    }
}
