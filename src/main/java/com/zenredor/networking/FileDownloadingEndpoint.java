/*
 * Downloads files and translation bundles through RetrofitApiWrapper. downloadFile streams a
 * response body to a path on a cached thread pool and hands the written File to a FileDownloaded
 * callback, or null when the request or the write fails. downloadTranslations fetches the main
 * translation map for the chosen locale and stores it in App.data. It then chains into
 * loadClientAppTranslation, which merges the client-app map into that translation. Each path
 * through this chain ends by posting one TranslationsLoadedEvent.
 */
package com.zenredor.networking;

import android.os.AsyncTask;
import android.util.Log;

import at.intros.api.RestCallback;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenredor.App;
import com.zenredor.eventbus.TranslationsLoadedEvent;
import com.zenredor.util.Properties;
import com.zenredor.util.model.Translation;
import com.zenredor.util.retrofit.RetrofitApiWrapper;
import com.zenredor.util.webservice.Parser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class FileDownloadingEndpoint {

    public final static String TAG = "FileDownloadingEndpoint";
    /**
     * Cached pool: threads are created as needed and reused, so several downloads can write to
     * disk at the same time without blocking the network callback.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Receives the written file, or null when the server or network fails or writing to disk
     * throws an IOException. On the success path it is called on a pool thread.
     */
    public interface FileDownloaded {
        void onFileDownloaded(File file);
    }

    public static void downloadFile(String url, String filePath, final FileDownloaded fileDownloaded) {
        RetrofitApiWrapper.getInstance().downloadFile(url, new RestCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody body) {
                Log.d(TAG, "server contacted and has file");

                // write the file off the callback thread
                executorService.execute(() -> {
                    // With a null body the callback is never invoked, so callers get no signal
                    // in that case.
                    if (body != null) {
                        final File downloadedFile = writeResponseBodyToDisk(body, filePath);
                        fileDownloaded.onFileDownloaded(downloadedFile);
                    }
                });
            }

            @Override
            public void onError(int i, String s) {
                Log.e(TAG, "file download failed: " + i + " " + s);
                // Server errors and network failures both report null to the callback.
                fileDownloaded.onFileDownloaded(null);
            }

            @Override
            public void onNetworkError(Throwable throwable) {
                Log.e(TAG, "file download failed", throwable);
                fileDownloaded.onFileDownloaded(null);
            }
        });

    }

    /**
     * Downloads translations on a per locale basis from the server.
     */
    public static void downloadTranslations() {
        // Turns the default locale into the server's form, for example de_AT becomes de-at. It
        // falls back to the container's default locale only when that form is not supported and a
        // default exists. Any exception from Properties keeps the device locale.
        String loc = Locale.getDefault().toString().replace("_", "-").toLowerCase();
        try {
            // check if default locale is supported by the container-properties
            if (!Properties.getInstance().getSupportedLocales().contains(loc)
                    && Properties.getInstance().getDefaultLocale() != null) {
                loc = Properties.getInstance().getDefaultLocale();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        String url = App.getInstance().WEBSERVICE_TRANSLATION_URL.replace("<locale>", loc);

        RetrofitApiWrapper.getInstance().downloadFileNonStreaming(url, new RestCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody data) {

                // Parsing runs in doInBackground. onPostExecute then starts the client-app
                // download even when parsing threw, because the exception is only printed and the
                // stored translation is left as it was.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            Type type = new TypeToken<Map<String, String>>() {
                            }.getType();
                            // Gson reads the body as a flat string-to-string map, which is then
                            // rewrapped as a JSONObject for the parser.
                            Map<String, String> map = (new Gson().fromJson(data.charStream(), type));
                            Translation t = Parser.parseTranslation(new JSONObject(map));
                            App.data.setTranslation(t);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        loadClientAppTranslation();
                    }
                }.execute();
            }

            @Override
            public void onError(int i, String s) {
                 // On failure the client-app step is skipped and the load is reported finished at
                 // once. Subscribers receive the same event as on success, with the stored
                 // translation left unchanged.
                 EventBus.getDefault().post(new TranslationsLoadedEvent());
            }

            @Override
            public void onNetworkError(Throwable throwable) {
                EventBus.getDefault().post(new TranslationsLoadedEvent());
            }
        });
    }

    /**
     * Downloads the client app translations for the current locale and merges them into the loaded translations.
     */
    private static void loadClientAppTranslation() {
        // Uses the same locale rules as downloadTranslations, so both bundles are requested for
        // the same locale.
        String loc = Locale.getDefault().toString().replace("_", "-").toLowerCase();
        try {
            // check if default locale is supported by the container-properties
            if (!Properties.getInstance().getSupportedLocales().contains(loc)
                    && Properties.getInstance().getDefaultLocale() != null) {
                loc = Properties.getInstance().getDefaultLocale();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        String url = App.getInstance().WEBSERVICE_CLIENT_APP_TRANSLATION_URL.replace("<locale>", loc);

        RetrofitApiWrapper.getInstance().downloadFileNonStreaming(url, new RestCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody data) {

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            Type type = new TypeToken<Map<String, String>>() {
                            }.getType();
                            Map<String, String> map = (new Gson().fromJson(data.charStream(), type));
                            // Merges into whatever App.data holds at this point, which is the
                            // freshly parsed main translation when the preceding step succeeded.
                            Translation t = Parser.mergeTranslation(new JSONObject(map), App.data.getTranslation());
                            App.data.setTranslation(t);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // Final step of the chain, reached even if merging threw, in which case
                        // the main translation stays in place.
                        EventBus.getDefault().post(new TranslationsLoadedEvent());
                    }
                }.execute();
            }

            @Override
            public void onError(int i, String s) {
                EventBus.getDefault().post(new TranslationsLoadedEvent());
            }

            @Override
            public void onNetworkError(Throwable throwable) {
                EventBus.getDefault().post(new TranslationsLoadedEvent());
            }
        });
    }

    /**
     * Copies the body to filePath in 4096-byte chunks and returns the File, or null when opening,
     * reading, writing or closing throws an IOException.
     */
    private static File writeResponseBodyToDisk(ResponseBody body, String filePath) {
        try {
            final File futureStudioIconFile = new File(filePath);

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                byte[] fileReader = new byte[4096];

                // OkHttp reports -1 when the length is unknown; the value is only used in the
                // progress log.
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(futureStudioIconFile);

                // read returns -1 at the end of the stream. For a 10000-byte body with full reads,
                // the loop writes 4096, 4096 and 1808 bytes.
                while (true) {
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);

                    fileSizeDownloaded += read;

                    Log.d(TAG, "file download: " + fileSizeDownloaded + " of " + fileSize);
                }

                outputStream.flush();

                return futureStudioIconFile;
            } catch (IOException e) {
                return null;
            } finally {
                // Both streams are closed whether or not the copy succeeded. An IOException from
                // close is caught by the outer try and also yields null.
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            return null;
        }
    }

}
