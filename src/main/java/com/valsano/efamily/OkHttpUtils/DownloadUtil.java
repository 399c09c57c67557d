/*
 * Downloads a URL with OkHttp on its background threads and saves the body under saveDir, naming
 * the file after the URL's last path segment. Every listener call is posted through a Handler on
 * the main looper, so progress, success and failure all reach the listener on the UI thread.
 * getInstance lazily creates one shared instance, which owns the client and the handler.
 */
package com.valsano.efamily.OkHttpUtils;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

//下载文件到目录，回调都在主线程
public class DownloadUtil {
    private static DownloadUtil downloadUtil;
    private final OkHttpClient okHttpClient = new OkHttpClient();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized DownloadUtil getInstance() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtil();
        }
        return downloadUtil;
    }

    public void download(String url, final String saveDir, final OnDownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failed(listener);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A non-2xx reply closes the body and reports failure without creating any file.
                if (!response.isSuccessful()) {
                    response.close();
                    failed(listener);
                    return;
                }
                List<String> segments = call.request().url().pathSegments();
                // An existing file with the same name is overwritten. If saveDir does not exist,
                // opening the FileOutputStream throws, and that ends in the IOException branch.
                final File file = new File(saveDir, segments.get(segments.size() - 1));
                try (InputStream is = response.body().byteStream();
                     FileOutputStream fos = new FileOutputStream(file)) {
                    // contentLength is -1 when the server sends no length; progress then stays 0
                    // for the whole download.
                    long total = response.body().contentLength();
                    long sum = 0;
                    int last = -1;
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // The whole percent written so far: 40960 of 102400 bytes gives 40. The
                        // product sum*100 is computed as a long, so large files do not overflow.
                        final int progress = total > 0 ? (int) (sum * 100 / total) : 0;
                        // Posts only when the percent changes, giving one post per percent step
                        // rather than one per 8 KB chunk.
                        if (progress != last) {
                            last = progress;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onDownloading(progress);
                                }
                            });
                        }
                    }
                } catch (IOException e) {
                    failed(listener);
                    // The return skips the success post; the finally block still closes the
                    // response.
                    return;
                } finally {
                    response.close();
                }
                // Reached only after the whole stream was copied and both streams were closed by
                // the try-with-resources.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadSuccess(file.getPath());
                    }
                });
            }
        });
    }

    private void failed(final OnDownloadListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadFailed();
            }
        });
    }

    public interface OnDownloadListener {
        void onDownloadSuccess(String path);

        void onDownloading(int progress);

        void onDownloadFailed();
    }
}
