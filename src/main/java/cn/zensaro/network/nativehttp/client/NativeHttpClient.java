/*
 * Runs plain HttpURLConnection requests: get reads a whole body as UTF-8 text into a Response,
 * while download streams a body into the handler's file. Both go through copy, which moves data in
 * 8192-byte chunks and, for downloads only, reports progress and polls the handler's cancel check.
 * Each connection is disconnected in a finally block whatever the outcome, and neither method
 * keeps anything between calls.
 */
package cn.zensaro.network.nativehttp.client;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class NativeHttpClient {

    public static final class Response {
        public final int status;
        public final String message;
        public final String body;

        Response(int status, String message, String body) {
            this.status = status;
            this.message = message;
            this.body = body;
        }
    }

    /**
     * The context argument is not kept; instances hold no state.
     */
    public NativeHttpClient(Context context) {
    }

    // headers: name, value, name, value...
    public Response get(String url, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Headers are read as name, value pairs; an odd trailing name is skipped, e.g. ("A", "1",
        // "B") sets only A.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        try {
            int status = connection.getResponseCode();
            // Statuses of 400 and above read the error stream, which can be null when there is no
            // body, hence the null check below.
            InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                copy(in, out, null, -1);
            }
            // The body is decoded as UTF-8 whatever charset the server declares; no body gives an
            // empty string.
            return new Response(status, connection.getResponseMessage(), out.toString(StandardCharsets.UTF_8.name()));
        } finally {
            connection.disconnect();
        }
    }

    public void download(String url, DownloadHandler handler) {
        File file = handler.tmpFile;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            // Any status but 200, other 2xx codes included, is a failure carrying that status, and
            // nothing is written to the file.
            if (status != HttpURLConnection.HTTP_OK) {
                handler.onFailure(status, file);
                return;
            }
            boolean done;
            // try-with-resources closes both streams before the success or cancel callback runs,
            // so the file is flushed and closed when handed over.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // The content length is -1 when the server sends none, and is passed on unchanged
                // as the progress total.
                done = copy(in, out, handler, connection.getContentLengthLong());
            }
            if (done) {
                handler.onSuccess(file);
            } else {
                handler.onCancel(file);
            }
        } catch (IOException e) {
            // Any I/O error, whether connecting or mid-copy, is reported with code -1; the file is
            // not deleted here.
            handler.onFailure(-1, file);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // false when the handler's cancel checker stopped the copy
    private static boolean copy(InputStream in, OutputStream out, DownloadHandler handler, long total) throws IOException {
        // The cancel check sits after each read but before the write, so a cancelled copy drops
        // the chunk just read; with a null handler there is no check and no progress. For a
        // 20000-byte body progress may run 8192, 16384, 20000, though a read can return fewer
        // bytes.
        byte[] buffer = new byte[8192];
        long current = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            if (handler != null && handler.cancelChecker != null && handler.cancelChecker.isCancelled()) {
                return false;
            }
            out.write(buffer, 0, n);
            current += n;
            if (handler != null) {
                handler.onProgress(current, total);
            }
        }
        return true;
    }
}
