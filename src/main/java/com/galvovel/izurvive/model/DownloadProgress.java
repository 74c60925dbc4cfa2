/*
 * Immutable value pair: both counts are fixed by the constructor and there are no setters, so a
 * changed count needs a new instance.
 */
package com.galvovel.izurvive.model;

/**
 * Bytes received so far and the expected total of one map download. The total is -1 (or 0) when
 * the server sent no length.
 */
public class DownloadProgress {
    private long bytesDownloaded;
    private long bytesTotal;

    public DownloadProgress(long bytesDownloaded, long bytesTotal) {
        this.bytesDownloaded = bytesDownloaded;
        this.bytesTotal = bytesTotal;
    }

    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    public long getBytesTotal() {
        return bytesTotal;
    }
}
