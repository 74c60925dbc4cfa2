/*
 * Downloads a URL into a file as an RxJava Observable of progress. Each subscription runs one
 * blocking OkHttp call on the io scheduler, streams the body straight into the destination file
 * and emits a DownloadProgress with the running byte count after every read. sample then passes on
 * at most the latest of those items per second. A non-2xx status or any I/O failure is logged and
 * delivered through onError instead of onCompleted.
 */
package com.galvovel.izurvive.network;

import com.galvovel.izurvive.model.DownloadProgress;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class FileDownloader {
    private OkHttpClient client;

    public FileDownloader() {
        this.client = new OkHttpClient();
    }

    public Observable<DownloadProgress> download(String url, File destination) {
        // The body runs anew for each subscriber, so subscribing twice fetches and writes the file
        // twice.
        return Observable.create(new Observable.OnSubscribe<DownloadProgress>() {
            @Override
            public void call(Subscriber<? super DownloadProgress> subscriber) {
                Request request = new Request.Builder().url(url).build();
                // Closing the response also closes its body and source, on errors too.
                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful() == false) {
                        // A non-2xx status takes the same catch path as a network error, so
                        // subscribers see it through onError.
                        throw new IOException();
                    }
                    // OkHttp gives -1 here when the server sends no length, and that -1 then goes
                    // into every progress item.
                    long totalBytes = response.body().contentLength();
                    BufferedSource bufferedSource = response.body().source();
                    try (BufferedSink bufferedSink = Okio.buffer(Okio.sink(destination))) {
                        long bytesRead = 0;
                        Buffer buffer = bufferedSink.buffer();
                        long read;
                        // Each read puts at most 32768 bytes straight into the sink's own buffer,
                        // which avoids a copy. emitCompleteSegments then writes the full segments
                        // to the file, so only a partial segment stays in memory.
                        while((read = bufferedSource.read(buffer, 8 * 4096)) != -1) {
                            bufferedSink.emitCompleteSegments();
                            bytesRead += read;

                            subscriber.onNext(new DownloadProgress(bytesRead, totalBytes));
                        }
                        bufferedSink.flush();
                    }

                    bufferedSource.close();
                    subscriber.onCompleted();
                } catch (IOException e) {
                    Timber.w(e, "");
                    subscriber.onError(e);
                }
            }
        })
        .sample(1000, TimeUnit.MILLISECONDS)
        .subscribeOn(Schedulers.io());
    }
}
