/*
 * Maps request failures to numeric codes and user-facing Chinese messages for the download code.
 * getErrorCode turns a caught exception into one of the zero-or-negative codes, and getMsg looks a
 * code up in a shared static table that fills itself on first use. handle combines the two to
 * report through a DownloadOnlineFileCallback and the log. A plain HTTP status passes through
 * handle unchanged; unless it is the one positive code in the table, it gets a generic message
 * that carries the number.
 */
package com.elrario.uniplugin.reader.download;

import android.content.Context;

import io.dcloud.plugin.reader.utils.LogUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

public class ErrorCode {
    private static final String TAG = "ErrorCode";

    public static final int UNKNOW_ERROR = 0;

    public static final int NO_NETWORK = -1;

    public static final int CONNECTION_SERVER_ERROR = -2;

    public static final int PARAMETER_ERROR = -3;
    /**
     * 解析返回结果错误: json解析错误
     */
    public static final int PARSE_JSON_ERROR = -4;
    /**
     * 服务器返回错误
     */
    public static final int RESPONSE_ERROR = -5;
    /**
     * 主机错误 可能是域名写错了
     */
    public static final int HOST_ERROR = -6;
    /**
     * 连接超时
     */
    public static final int SOCKET_TIMEOUT = -7;
    /*UnknownHost*/
    public static final int UNKNOW_HOST = -8;
    /*ConnectException*/
    public static final int CONNECTION_ERROR = -9;
    /**
     * 证书校验异常
     */
    public static final int VERIFY_CA_FAIL = -16;
    /**
     * 文件格式异常，不支持当前上传格式
     */
    public static final int FILE_FORMAT_ERROR = -17;

    /**
     * Empty until init runs; getMsg treats an empty map as not yet filled and calls init on
     * demand.
     */
    private static final Map<Integer, String> status = new HashMap<Integer, String>();

    public static final int INVALID_GOLBAL_REQUEST = 6068;

    /**
     * Calling this again only overwrites the same keys with the same text, so repeat calls leave
     * the table unchanged.
     */
    public static void init() {
        status.put(UNKNOW_ERROR, "请求异常，请检查网络再重试");
        status.put(NO_NETWORK, "网络异常，请检查网络再重试");
        status.put(CONNECTION_SERVER_ERROR, "服务器连接异常，请检查网络再重试");
        status.put(PARAMETER_ERROR, "请求参数异常，请联系管理员");
        status.put(PARSE_JSON_ERROR, "解析数据异常，请联系管理员");
        status.put(RESPONSE_ERROR, "服务器返回信息异常，请联系管理员");
        status.put(HOST_ERROR, "不存在服务器，请联系管理员");
        status.put(SOCKET_TIMEOUT, "请求超时，请检查网络再重试");
        status.put(UNKNOW_HOST, "网络访问异常，请检查网络再重试");
        status.put(CONNECTION_ERROR, "连接服务器异常，请检查网络再重试");
        status.put(VERIFY_CA_FAIL, "证书校验异常，请检查网络再重试");
        status.put(FILE_FORMAT_ERROR, "不支持上传的文件格式，请联系管理员");

        status.put(INVALID_GOLBAL_REQUEST, "请求校验未通过，请联系管理员");
    }

    public static String getMsg(int httpCode) {
        if (status.isEmpty()) {
            init();
        }
        // Codes not in the table, such as an HTTP 404, get a generic text with the number
        // appended, e.g. ending in 状态码404.
        if (status.get(httpCode) == null) {
            return "网络请求发生异常,状态码" + httpCode;
        }
        return status.get(httpCode);
    }

    /**
     * The specific types are tested before the IOException branch on purpose.
     * SocketTimeoutException, UnknownHostException, ConnectException and SSLHandshakeException are
     * all IOExceptions and would otherwise be judged only by their message text.
     */
    public static int getErrorCode(Exception e) {
        if (e != null) {
            if (e instanceof SocketTimeoutException) {
                return ErrorCode.SOCKET_TIMEOUT;
            } else if (e instanceof UnsupportedEncodingException) {
                return ErrorCode.PARAMETER_ERROR;
            } else if (e instanceof IllegalArgumentException) {
                return ErrorCode.HOST_ERROR;
            } else if (e instanceof IllegalStateException) {
                return ErrorCode.RESPONSE_ERROR;
            } else if (e instanceof UnknownHostException) {
                return ErrorCode.UNKNOW_HOST;
            } else if (e instanceof ConnectException) {
                return ErrorCode.CONNECTION_ERROR;
            } else if (e instanceof SSLHandshakeException || e instanceof KeyStoreException
                    || e instanceof NoSuchAlgorithmException || e instanceof KeyManagementException) {
                return ErrorCode.VERIFY_CA_FAIL;
            } else if (e instanceof IOException) {
                // An IOException counts as a certificate failure only when its message says a
                // hostname was not verified. Any other IOException, and any exception type not
                // listed above, falls through to CONNECTION_SERVER_ERROR.
                if (e.getMessage() != null && e.getMessage().contains("Hostname") && e.getMessage().contains("was not verified")) {
                    return VERIFY_CA_FAIL;
                }
            }
        } else {
            // A null exception means no cause is known, so the generic code is returned.
            return UNKNOW_ERROR;
        }
        return CONNECTION_SERVER_ERROR;
    }

    /**
     * An exception, when given, overrides httpCode; with e null the HTTP status is reported as is.
     * The callback is skipped when either the callback or the context is null, but the log line is
     * written in every case.
     */
    public static void handle(Context context, int httpCode, Exception e, DownloadOnlineFileCallback request) {
        int errorCode = httpCode;
        if (e != null) {
            errorCode = getErrorCode(e);
        }
        if (request != null && context != null) {
            request.onError(errorCode, getMsg(errorCode));
        }
        LogUtils.e(TAG, "httpcode:" + httpCode + " " + getMsg(errorCode), e);
    }
}
