// Stand-in for Android Upload Service 3.x (MultipartUploadRequest): startUpload() POSTs the files and parameters as
// multipart/form-data with HttpURLConnection (so the JVM's proxy settings apply) on a worker thread, retrying on
// I/O failure up to the retry count, and tells the receiver registered for the upload id its progress, then
// completion (2xx, with the server's body) or error, on the main looper.
package net.gotev.uploadservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MultipartUploadRequest {
    private final String uploadId;
    private final String serverUrl;
    private final List<String[]> files = new ArrayList<>();
    private final List<String[]> parameters = new ArrayList<>();
    private int maxRetries;
    private final String boundary = "-------UploadServiceBoundary" + UUID.randomUUID().toString().replace("-", "");

    /**
     * The context is not kept in this stub, whereas the library uses it to start its upload
     * service.
     */
    public MultipartUploadRequest(Context context, String uploadId, String serverUrl) {
        this.uploadId = uploadId;
        this.serverUrl = serverUrl;
    }

    public MultipartUploadRequest addFileToUpload(String path, String parameterName) throws FileNotFoundException {
        if (!new File(path).isFile()) throw new FileNotFoundException("Could not find file at path: " + path);
        files.add(new String[]{path, parameterName});
        return this;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        parameters.add(new String[]{name, value});
        return this;
    }

    /**
     * This stub ignores the config and shows no notification, while the library shows the upload's
     * progress and outcome in a notification built from it.
     */
    public MultipartUploadRequest setNotificationConfig(UploadNotificationConfig config) {
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    /**
     * This stub runs the upload on a plain thread in this process, whereas the library hands the
     * request to its background UploadService and starts it through the context.
     */
    public String startUpload() {
        new Thread(this::run, "upload-" + uploadId).start();
        return uploadId;
    }

    private void post(UploadServiceSingleBroadcastReceiver.Event event) {
        new Handler(Looper.getMainLooper()).post(() -> UploadServiceSingleBroadcastReceiver.send(uploadId, event));
    }

    private void run() {
        for (int attempt = 0; ; attempt++) {
            try {
                upload();
                return;
            } catch (IOException e) {
                if (attempt >= maxRetries) {
                    UploadInfo info = new UploadInfo(0, 0);
                    post((delegate, context) -> delegate.onError(context, info, null, e));
                    return;
                }
            }
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private void upload() throws IOException {
        List<byte[]> heads = new ArrayList<>();
        long total = bytes("--" + boundary + "--\r\n").length;
        for (String[] parameter : parameters) {
            byte[] part = bytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parameter[0] + "\"\r\n\r\n"
                    + parameter[1] + "\r\n");
            heads.add(part);
            total += part.length;
        }
        for (String[] file : files) {
            String name = new File(file[0]).getName();
            String type = URLConnection.guessContentTypeFromName(name);
            byte[] head = bytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file[1] + "\"; filename=\""
                    + name + "\"\r\nContent-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n\r\n");
            heads.add(head);
            total += head.length + new File(file[0]).length() + 2;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setFixedLengthStreamingMode(total);
        long sent = 0;
        try (OutputStream out = connection.getOutputStream()) {
            for (int i = 0; i < heads.size(); i++) {
                out.write(heads.get(i));
                sent += heads.get(i).length;
                if (i < parameters.size()) continue;
                byte[] buffer = new byte[8192];
                try (InputStream in = new FileInputStream(files.get(i - parameters.size())[0])) {
                    for (int read; (read = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, read);
                        int before = new UploadInfo(sent, total).getProgressPercent();
                        sent += read;
                        UploadInfo info = new UploadInfo(sent, total);
                        if (info.getProgressPercent() != before) post((delegate, context) -> delegate.onProgress(context, info));
                    }
                }
                out.write(bytes("\r\n"));
                sent += 2;
            }
            out.write(bytes("--" + boundary + "--\r\n"));
        }
        int code = connection.getResponseCode();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            if (in != null) in.transferTo(body);
        }
        ServerResponse response = new ServerResponse(body.toByteArray());
        UploadInfo info = new UploadInfo(total, total);
        if (code / 100 == 2) {
            post((delegate, context) -> delegate.onCompleted(context, info, response));
        } else {
            post((delegate, context) -> delegate.onError(context, info, response, new IOException("Server answered " + code)));
        }
    }
}
