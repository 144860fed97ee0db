package com.elrario.uniplugin.reader.download;

/**
 * Reports of DownloadOnlineFileTask, all on the main thread.
 */
public interface DownloadOnlineFileCallback {

    void onStart();

    void onLoading(long downloadedBytes, long totalBytes);

    void onSuccess(String fileRealPath, String fileName);

    void onError(int errorNo, String strMsg);
}
