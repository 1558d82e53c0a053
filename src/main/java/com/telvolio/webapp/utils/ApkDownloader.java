/*
 * Downloads an APK through the shared server API on a new background thread, streams it into the
 * given file path, and reports status through an optional Handler. Each call builds one
 * DownloadTask holding the URL, target path, version code and handler, then runs it once. The
 * handler receives what=1 once the output file is open, what=2 with arg1 set to the whole
 * percentage each time it rises, what=4 after the file is flushed and the version code saved under
 * updateVersionCode, and what=3 on any failure.
 */
package com.telvolio.webapp.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telvolio.webapp.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

public class ApkDownloader {
    /**
     * Passes no handler, so progress and outcome are not reported, but on success the file and the
     * updateVersionCode preference are still written.
     */
    public void startDownload(Context context, String apkUrl, String filePath, String versionCode) {
        startDownloadWithHandler(context, apkUrl, filePath, versionCode, null);
    }

    public void startDownloadWithHandler(Context context, String apkUrl, String filePath, String versionCode, Handler progressHandler) {
        // Returns at once; the caller learns the outcome only through handler messages, since the
        // task runs on its own unpooled thread.
        new Thread(new DownloadTask(context, apkUrl, filePath, versionCode, progressHandler)).start();
    }

    class DownloadTask implements Runnable {
        private String apkUrl;
        private String filePath;
        private Handler progressHandler;
        private String versionCode;
        private Context context;

        public DownloadTask(Context context, String apkUrl, String filePath, String versionCode, Handler progressHandler) {
            this.context = context;
            this.apkUrl = apkUrl;
            this.filePath = filePath;
            this.progressHandler = progressHandler;
            this.versionCode = versionCode;
        }

        @Override
        public void run() {
            Call<ResponseBody> call = MainApplication.getServerAPI().downloadApk(apkUrl);
            Response<ResponseBody> response = null;

            try {
                // The request runs synchronously on this worker thread; an IOException here ends
                // the task with message 3 before any file is created.
                response = call.execute();
            } catch (IOException e) {
                e.printStackTrace();
                if (progressHandler != null){
                    progressHandler.sendEmptyMessage(3);
                }
                return;
            }

            if (response.isSuccessful()) {

                File file = new File(filePath);

                // contentLength is -1 when the server sends no length; that and a zero length both
                // count as failure, since the percentage below divides by this total.
                long totalLength = response.body().contentLength();
                long previousLength = 0;

                if (totalLength <= 0) {
                    response.body().close();
                    if (progressHandler != null) {
                        progressHandler.sendEmptyMessage(3);
                    }
                    return;
                }

                InputStream is = null;
                FileOutputStream fos = null;

                try {
                    is = response.body().byteStream();
                    fos = new FileOutputStream(file);

                    byte[] buffer = new byte[4096];

                    // Sent only after the output file opens, so a failure to open it produces
                    // message 3 with no message 1 before it.
                    if (progressHandler != null) {
                        progressHandler.sendEmptyMessage(1);
                    }

                    int progress = 0;
                    int len = -1;
                    int percent = 0;
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                        if (progressHandler != null) {
                            previousLength += len;
                            // Whole-percent progress: with totalLength 10000, after 4096 bytes
                            // this is 409600 / 10000 = 40; a message goes out only when the value
                            // rises, so small reads do not flood the handler.
                            percent = (int) (previousLength * 100 / totalLength);

                            if (percent > progress) {
                                progress = percent;
                                Message message = progressHandler.obtainMessage();
                                message.what = 2;
                                message.arg1 = progress;
                                progressHandler.sendMessage(message);

                            }
                        }
                    }

                    fos.flush();

                    // The version code is stored only after the full body is flushed, which lets
                    // AppUpdater treat an existing file with a matching updateVersionCode as a
                    // finished download.
                    PrefsUtils.put(context, "updateVersionCode", versionCode);
                    Log.d("tag", "ok  ok");
                    if (progressHandler != null) {
                        progressHandler.sendEmptyMessage(4);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed read or write clears the stored version and deletes the partial
                    // file so it is not later taken for a complete APK.
                    PrefsUtils.remove(context, "updateVersionCode");
                    if (file.exists()) {
                        file.delete();
                    }
                    if (progressHandler != null) {
                        progressHandler.sendEmptyMessage(3);
                    }
                } finally {
                    // The output is closed first, then the input and the response body; an
                    // IOException from one close skips the closes after it.
                    try {
                        if (fos != null) {
                            fos.close();
                        }

                        if (is != null) {
                            is.close();
                        }
                        response.body().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }



            } else {
                // A non-2xx HTTP status is reported as failure without touching any file.
                if (progressHandler != null) {
                    progressHandler.sendEmptyMessage(3);
                }
            }
        }
    }
}
