/*
 * Downloads one URL into a folder as an AsyncTask whose URL comes from the first argument to
 * execute. onPreExecute stops early when there is no network, and otherwise reports the start and
 * creates the folder. doInBackground connects through RequestUtil.init, picks a file name from
 * Content-Disposition or the URL, and streams the body into destPath plus that name while
 * publishing byte counts. onPostExecute then turns the outcome into onSuccess or an
 * ErrorCode-based error. Results pass from the worker thread to the UI-thread callbacks through
 * the fields httpCode, resultFilePath, fileName and exception.
 */
package com.elrario.uniplugin.reader.download;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import io.dcloud.plugin.reader.utils.CommonUtils;
import io.dcloud.plugin.reader.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DownloadOnlineFileTask extends AsyncTask<String, Long, Boolean> {

    /**
     * Content length from the response, or -1 when the server gives none; it is sent as the total
     * in every progress update.
     */
    private long currentStreamSize = 0;
    /**
     * Bytes written so far in this run.
     */
    private long currentSize = 0;
    private Context context;
    private DownloadOnlineFileCallback callback;
    private String destPath;//保存位置
    private Map<String, String> header;
    private String downloadUrl;
    /**
     * Stays 0 when no response code was read, for example when connecting throws.
     */
    private int httpCode = 0;
    private String resultFilePath = "";
    /**
     * Starts empty, so doInBackground always derives a name.
     */
    private String fileName = "";
    /**
     * Last exception seen during the download, passed to ErrorCode.handle together with httpCode
     * on failure.
     */
    private Exception exception = null;
    private static final String TAG = "DownloadOnlineFileTask";

    /**
     * Headers may be null; destPath must end with a separator because the target is built by plain
     * concatenation.
     */
    public DownloadOnlineFileTask(Context context, Map<String, String> headers, String destPath, DownloadOnlineFileCallback callback) {
        this.context = context;
        this.callback = callback;
        this.header = headers;
        this.destPath = destPath;
    }

    /**
     * 在开始执行线程的时候回调
     */
    @Override
    protected void onPreExecute() {
        if (!CommonUtils.isNetworkConnected(context)) {
            if (callback != null) {
                callback.onError(ErrorCode.NO_NETWORK, ErrorCode.getMsg(ErrorCode.NO_NETWORK));
            }
            // A task cancelled here gets onCancelled instead of onPostExecute, so the NO_NETWORK
            // error is the only callback it makes.
            this.cancel(false);
        } else {
            if (callback != null) {
                callback.onStart();
            }
            File saveFilePath = new File(destPath);
            if (!saveFilePath.exists()) {
                saveFilePath.mkdirs();
            }
        }
        super.onPreExecute();
    }

    protected Boolean doInBackground(String... params) {
        InputStream is = null;
        RandomAccessFile savedFile = null;
        FileInputStream fis = null;
        downloadUrl = params[0];
        HttpURLConnection conn = null;
        boolean result = false;
        try {
            conn = RequestUtil.init(context, downloadUrl, "GET");
            //增加header的语言
            conn.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
            if (header != null) {
                Set<String> keySet = header.keySet();
                for (String key : keySet) {
                    conn.setRequestProperty(key, header.get(key));
                }
            }
            LogUtils.i(TAG, "Cookie:" + conn.getRequestProperty("Cookie"));
            conn.connect();
            httpCode = conn.getResponseCode();
            currentStreamSize = conn.getContentLength();
            String contentDisposition = conn.getHeaderField("Content-Disposition");
            LogUtils.i(TAG, "Content-Disposition:" + contentDisposition);
            if (TextUtils.isEmpty(fileName)) {
                // Example: attachment; filename="report.pdf" splits on ";" and the trimmed part
                // starting with filename= gives report.pdf with the quotes removed. A header with
                // both forms takes this branch, since "filename*=" does not contain "filename=".
                if (!TextUtils.isEmpty(contentDisposition) && contentDisposition.contains("filename=")) {
                    String[] split = contentDisposition.split(";");
                    for (String fn : split) {
                        String inFileName = fn.trim();
                        if (inFileName.startsWith("filename=")) {
                            fileName = inFileName.replace("filename=", "").replace("\"", "").trim();
                            break;
                        }
                    }
                } else if (!TextUtils.isEmpty(contentDisposition) && contentDisposition.contains("filename*=")) {
                    // Example: attachment; filename*=UTF-8''a%20b.pdf leaves UTF-8''a%20b.pdf,
                    // which splits at '' into charset UTF-8 and a%20b.pdf and decodes to "a
                    // b.pdf". An unknown charset is logged, and the name stays empty so the URL
                    // fallback below applies.
                    String fn = contentDisposition.split("filename\\*=")[1];

                    //UTF-8''%E8%99%9A%E6%8B%9F%E5%8F%82%E5%87%BB%E6%8A%95%E8%AF%B4%E7%9A%84%E4%BB%B6%E6%95%B01.59%E4%B8%87.xlsx
                    fn = fn.replaceAll("\"", "");
                    String[] pars = fn.split("''");
                    String charSet = pars[0];
                    String encodeFn = pars[1];
                    try {
                        fileName = URLDecoder.decode(encodeFn, charSet);
                        if (fileName.contains("/")) {
                            int index = fileName.lastIndexOf("/");
                            fileName = fileName.substring(index + 1, fileName.length());
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        LogUtils.e(TAG, "encodeFileName:" + encodeFn + " charset:" + charSet + ",error:" + e.getMessage());
                    }

                }

            }

            // Example: .../docs/report.pdf?v=2 takes the text between the last slash and the "?",
            // giving report.pdf. A "?" before the last slash, or none at all, is ignored and the
            // name runs to the end.
            if (TextUtils.isEmpty(fileName)) {
                //获取文件名
                int indexOfSlash = downloadUrl.lastIndexOf("/") + 1;
                //url 中带有参数时，文件名可能在参数 filename= 中
                int sourceUrlEndIndex = downloadUrl.lastIndexOf("?");
                int downloadUrlLength = downloadUrl.length();
                if (sourceUrlEndIndex <= indexOfSlash || sourceUrlEndIndex > downloadUrlLength) {
                    sourceUrlEndIndex = downloadUrlLength;
                }
                fileName = downloadUrl.substring(indexOfSlash, sourceUrlEndIndex);
                // If the segment still holds filename=, the text after its last occurrence becomes
                // the name, and the result is then URL-decoded as UTF-8.
                if (fileName.contains("filename=")) {
                    int filenameInUrl = fileName.lastIndexOf("filename=");
                    fileName = fileName.substring(filenameInUrl + "filename=".length(), fileName.length());
                }
                fileName = URLDecoder.decode(fileName, "UTF-8");
            } else {
                // When the header gave a name, the URL's last segment wins if it ends with the
                // same extension; for example, header report.pdf and segment r%20v2.pdf give "r
                // v2.pdf".
                String endWith = fileName.substring(fileName.lastIndexOf(".") + 1);
                String checkFile = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
                if (!TextUtils.isEmpty(checkFile) && checkFile.endsWith(endWith)) {//是文件
                    fileName = URLDecoder.decode(checkFile, "UTF-8");
                }
            }
            //只保留文件名，避免写到保存目录之外
            if (fileName.contains("/")) {
                fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
            }

            // Any other status returns false, the finally block still closes the connection, and
            // onPostExecute passes httpCode to ErrorCode.handle.
            if (httpCode == 200 || httpCode == 206) {
                is = conn.getInputStream();
            } else {
                return false;
            }
            File saveFile;
            resultFilePath = destPath + fileName;
            //文件已存在且大小一致时直接返回
            saveFile = new File(resultFilePath);
            if (!saveFile.exists()) {
                saveFile.createNewFile();
            } else {//判断大小
                // An existing file of the reported length counts as done, with no bytes fetched
                // and no progress published. An unknown length of -1 never matches, so such a file
                // is fetched again.
                if (saveFile.length() == currentStreamSize) {
                    return true;
                }
            }
            //随机存取的文件
            savedFile = new RandomAccessFile(saveFile, "rwd");
            savedFile.seek(0);
            // An older copy may be longer: cut it, so none of its bytes stay behind the new ones.
            savedFile.setLength(0);
            byte[] bytes = new byte[2048];
            int readCount;
            // Reads in 2048-byte chunks until read returns -1 at the end of the stream or the task
            // is cancelled, and publishes the running total after each chunk.
            while ((readCount = is.read(bytes, 0, 2048)) > 0 && !this.isCancelled()) {
                savedFile.write(bytes, 0, readCount);
                currentSize = currentSize + readCount;
                publishProgress(currentSize, currentStreamSize);
            }
            // A cancelled task gets onCancelled rather than onPostExecute, so this false reaches
            // no callback.
            if (this.isCancelled()) {
                return false;
            } else {
                if (saveFile.exists()) {
                    fis = new FileInputStream(saveFile);
                    currentStreamSize = fis.available();
                }
                return true;
            }

        } catch (Exception e) {
            // result stays false, so onPostExecute reports an error built from this exception.
            exception = e;
            LogUtils.i(TAG, "currentStreamSize:" + currentStreamSize + " downloadurl:" + downloadUrl + " e:" + e.getMessage());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (savedFile != null) {
                    savedFile.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                // A failed close replaces any earlier exception, while the value already returned
                // stays as it is.
                exception = e;
                LogUtils.e(TAG, "e:" + e.getMessage());
            }

            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * 回调下载进度
     */
    protected void onProgressUpdate(Long... progress) {
        // Runs on the UI thread; progress[0] is the bytes so far and progress[1] the content
        // length, which may be -1.
        if (callback != null) {
            callback.onLoading(progress[0], progress[1]);
        }

    }

    @Override
    protected void onCancelled(Boolean result) {
        // Only default handling, so the callback hears nothing when the task is cancelled.
        super.onCancelled(result);
    }

    /**
     * 下载完毕
     */
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // Success reports destPath plus the file name as the path; on failure ErrorCode.handle
        // picks the code and message from httpCode and exception.
        if (result) {
            if (callback != null) {
                callback.onSuccess(resultFilePath, fileName);
            }
        } else {
            if (callback != null) {
                ErrorCode.handle(this.context, httpCode, exception, callback);
            }
        }
    }

    /**
     * Each char becomes %u followed by its hex code without zero padding, so "ab" gives
     * "%u61%u62".
     */
    private String cnToUnicode(String cn) {
        char[] chars = cn.toCharArray();
        StringBuilder returnStr = new StringBuilder();
        for (char aChar : chars) {
            returnStr.append("%u").append(Integer.toString(aChar, 16));
        }
        return returnStr.toString();
    }
}
