/*
 * Checks that FileContent refuses, at construction, a path with no file behind it and a file one
 * byte over MAX_FILE_SIZE, each with its own exception.
 */
package cn.jpush.im.android.api.content;

import static org.junit.Assert.assertThrows;

import cn.jpush.im.android.api.exceptions.JMFileSizeExceedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaFileRuleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void refusesMissingOrOversizedFile() throws Exception {
        // Never created, so the path exists only as a name inside the temporary folder.
        File missing = new File(tmp.getRoot(), "missing.txt");
        assertThrows(FileNotFoundException.class, () -> new FileContent(missing, "a.txt"));

        File big = tmp.newFile("big.bin");
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            // setLength grows the file to the needed size without writing its bytes one by one.
            raf.setLength(FileContent.MAX_FILE_SIZE + 1);
        }
        assertThrows(JMFileSizeExceedException.class, () -> new FileContent(big, "big.bin"));
    }
}
