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
        return Observable.a(new Observable.OnSubscribe<DownloadProgress>() {
            @Override
            public void a(Subscriber<? super DownloadProgress> subscriber) {
                Request request = new Request.Builder().a(url).a();
                try {
                    Response response = client.a(request).a();
                    if (response.c() == false) {
                        throw new IOException();
                    }
                    long totalBytes = response.f().a();
                    BufferedSource bufferedSource = response.f().b();
                    BufferedSink bufferedSink = Okio.a(Okio.a(destination));

                    long bytesRead = 0;
                    Buffer buffer = bufferedSink.c();
                    long read;
                    while((read = bufferedSource.a(buffer, 8 * 4096)) != -1) {
                        bufferedSink.e();
                        bytesRead += read;

                        subscriber.a(new DownloadProgress(bytesRead, totalBytes));
                    }
                    bufferedSink.flush();
                    bufferedSink.close();

                    bufferedSource.close();
                    subscriber.m_();
                } catch (IOException e) {
                    Timber.b(e, "");
                    subscriber.a(e);
                }
            }
        })
        .c((long)1000, TimeUnit.MILLISECONDS)
        .b(Schedulers.b());
    }
}
