package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.exceptions.JMFileSizeExceedException;

import java.io.File;
import java.io.FileNotFoundException;

public class FileContent extends MediaContent {
    public static final long MAX_FILE_SIZE = 100L * 1024 * 1024;

    private String fileName;

    public FileContent(File file, String fileName) throws FileNotFoundException, JMFileSizeExceedException {
        super(ContentType.file, file, null);
        if (fSize > MAX_FILE_SIZE) {
            throw new JMFileSizeExceedException(file + ": " + fSize + " > " + MAX_FILE_SIZE);
        }
        this.fileName = fileName == null || fileName.isEmpty() ? file.getName() : fileName;
    }
}
