/*
 * Static helpers that save remote content to local files. One streams a Retrofit response body
 * into a named file and stores its path under the advName preference, one fetches a list of image
 * URLs on a worker thread into MD5-named PNG files, and the rest send a single URL through an
 * AsyncTask that reports the saved path. Results reach the caller through DownloadCallback:
 * getDownPath carries one path or null, and onDownPath carries the list from a batch.
 */
package com.telvolio.webapp.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.telvolio.webapp.MainApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FileDownloader {


    /**
     * Asynchronous; a failed call is dropped with no callback and no log.
     */
    public static void downloadFromServer(final Context context, String photo, final String fileName, final String savePath) {

        MainApplication.getServerAPI().downloadFile(photo).enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // For a non-2xx reply Retrofit gives a null body, so nothing is written.
                writeResponseToFile(context, savePath, fileName, response.body());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Replaces path/fileName with the body's content and records the absolute path under
     * "advName". A null body writes nothing. On an IOException the streams are closed and
     * "advName" is not updated.
     */
    public static void writeResponseToFile(Context context, String path, String fileName, ResponseBody body) {

        if (body == null) {
            return;
        }

        FileOutputStream fos = null;
        try {
            InputStream is = body.byteStream();

            // mkdir creates only the last directory level, so the parent of path must already
            // exist for the write to succeed.
            File dirs = new File(path);
            if (!dirs.exists()) {
                dirs.mkdir();
            }

            File file = new File(path, fileName);

            if (file.exists()) {
                file.delete();
                file = new File(path, fileName);
            }


            fos = new FileOutputStream(file);
            BufferedInputStream bis = new BufferedInputStream(is);

            byte[] buffer = new byte[1024];
            int len;

            while ((len = bis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }

            fos.flush();
            // advName is updated only after the full copy is flushed.
            PrefsUtils.put(context, "advName", file.getAbsolutePath());
            fos.close();
            bis.close();
            is.close();


        } catch (IOException e) {

            e.printStackTrace();
            body.close();
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }

    }


    public static void downloadToAppDir(Context context, String url, final DownloadCallback callback) {
        String sdcardDir = Environment.getExternalStorageDirectory().getPath();
        // The target folder is named after the package, directly under external storage; mkdir
        // creates just that one level.
        final File dir = new File(sdcardDir + File.separator + context.getPackageName());
        if (!dir.exists())
            dir.mkdir();
        downloadToPath(dir.getPath(), url, callback);
    }


    public static void download(String url, String down_url, String postfix, final DownloadCallback callback) {
        downloadAsync(url, down_url, postfix, callback);
    }

    private static void downloadToPath(String path, String url, final DownloadCallback callback) {
        downloadAsync(url, path, null, callback);
    }


    public static void downloadImages(final String[] urls, final String savePath, final DownloadCallback callback) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                List<String> paths = new ArrayList<String>();

                // URLs are handled in order; a failed one is logged and left out, so the list
                // given to onDownPath can be shorter than urls while keeping their order.
                for (String url : urls) {
                    File dir = new File(savePath);
                    if (!dir.exists())
                        dir.mkdirs();
                    // The lowercase MD5 of the URL plus .png gives each URL a stable file name, so
                    // repeating a URL replaces the earlier file and duplicates in urls yield the
                    // same path twice.
                    File outFile = new File(savePath, AppUtils.md5(url).toLowerCase() + ".png");
                    if (outFile.exists()) {
                        outFile.delete();
                    }
                    HttpURLConnection connection = null;
                    FileOutputStream fos = null;
                    InputStream is = null;
                    try {
                        connection = (HttpURLConnection) new URL(url).openConnection();
                        is = connection.getInputStream();

                        if (is == null) {
                            callback.getDownPath(null);
                        }
                        fos = new FileOutputStream(outFile);

                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }

                        paths.add(outFile.getAbsolutePath());

                    } catch (Exception e) {
                        e.printStackTrace();

                    } finally {
                        try {
                            if (connection != null)
                                connection.disconnect();
                            if (is != null)
                                is.close();
                            if (fos != null)
                                fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Called once on the worker thread after every URL has been tried; an empty list
                // means none succeeded.
                callback.onDownPath(paths);
            }
        }).start();
    }


    /**
     * The streams are fields of the task so the finally block can close whichever ones were
     * opened.
     */
    private static void downloadAsync(final String url, final String path, final String postfix, final DownloadCallback callback) {

        new AsyncTask<Void, Void, String>() {

            InputStream input;
            OutputStream output;

            @Override
            protected String doInBackground(Void... params) {
                // The output file comes from FileUtils.getFileFromUrl(url), and any existing file
                // there is deleted before the request.
                File outFile = FileUtils.getFileFromUrl(url);
                if (outFile.exists()) {
                    outFile.delete();
                }
                String savedPath = "";
                try {

                    input = new URL(url).openStream();
                    if (input == null) {
                        return null;
                    }
                    output = new FileOutputStream(outFile);
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = input.read(buffer)) != -1) {
                        output.write(buffer, 0, len);
                    }

                    savedPath = outFile.getPath();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // Any I/O failure returns null, which onPostExecute hands on to the callback.
                    return null;
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return null;
                } finally {
                    try {
                        if (input != null)
                            input.close();
                        if (output != null)
                            output.close();

                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

                return savedPath;
            }

            @Override
            protected void onPostExecute(String path) {

                // getDownPath runs on the UI thread.
                super.onPostExecute(path);
                callback.getDownPath(path);
            }
        }.execute();
    }

    /**
     * downloadAsync calls only getDownPath, with a path or null; downloadImages calls onDownPath
     * once and may also call getDownPath with null, so implementations must handle both.
     */
    public interface DownloadCallback {
        void getDownPath(String path);

        void onDownPath(List<String> list);
    }
}
