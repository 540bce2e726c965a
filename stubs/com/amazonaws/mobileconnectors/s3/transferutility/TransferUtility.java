// Stand-in for the AWS SDK's TransferUtility: no S3 here, objects live in the backend stand-in's file store at
// <gre.api.base>files/<key> (PUT to upload, GET to download), transferred on a background thread.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {
    private static final AtomicInteger ids = new AtomicInteger();

    private TransferUtility() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public TransferObserver upload(String key, File file) {
        return transfer(key, file, true);
    }

    public TransferObserver download(String key, File file) {
        return transfer(key, file, false);
    }

    private TransferObserver transfer(final String key, final File file, final boolean upload) {
        final TransferObserver observer = new TransferObserver(ids.incrementAndGet());
        new Thread(() -> {
            observer.state(TransferState.IN_PROGRESS);
            try {
                URL url = new URL(System.getProperty("gre.api.base", "http://127.0.0.1:8089/") + "files/" + key);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                long bytes = 0;
                if (upload) {
                    connection.setRequestMethod("PUT");
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(file.length());
                    try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                        bytes = copy(in, out);
                    }
                }
                int code = connection.getResponseCode();
                if (code / 100 != 2) throw new IOException("HTTP " + code + " for " + url);
                if (!upload) {
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        bytes = copy(in, out);
                    }
                }
                connection.disconnect();
                // Progress is reported once, after the whole copy, unlike the SDK, which reports
                // it repeatedly while bytes move.
                observer.progress(bytes, bytes);
                observer.state(TransferState.COMPLETED);
            } catch (Exception e) {
                observer.error(e);
                observer.state(TransferState.FAILED);
            }
        }).start();
        return observer;
    }

    private static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        for (int n; (n = in.read(buffer)) != -1; total += n) out.write(buffer, 0, n);
        return total;
    }

    public static class Builder {
        /**
         * All three settings are ignored in this stub, while the SDK's build() throws when no
         * context or S3 client is set.
         */
        public Builder context(Context context) {
            return this;
        }

        public Builder awsConfiguration(AWSConfiguration configuration) {
            return this;
        }

        public Builder s3Client(AmazonS3Client s3Client) {
            return this;
        }

        public TransferUtility build() {
            return new TransferUtility();
        }
    }
}
