package com.zaltator.android.appstore.http;

/**
 * fTotal is -1 when the response gives no content length.
 */
public interface ProgressListener {
    /**
     * 对当前下载进行回报
     *
     * @param fTotal            下载总长度
     * @param fDownloaded        下载总进度
     * @param fFinished            下载是否已经完成
     */
    public void onProgress(long fTotal, long fDownloaded,
                                       boolean fFinished);
}
