/*
 * Pins ErrorCode's mapping from exceptions to codes and the report that handle sends. Several of
 * the exceptions here extend IOException yet get their own codes. IllegalArgumentException and
 * IllegalStateException get their own codes ahead of the generic RuntimeException case. So in
 * getErrorCode the specific cases must be tested before the general ones.
 */
package com.elrario.uniplugin.reader.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elrario.uniplugin.reader.download.DownloadTest.Recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStoreException;

import javax.net.ssl.SSLHandshakeException;

@RunWith(RobolectricTestRunner.class)
public class ErrorCodeTest {

    @Test
    public void exceptionsMapToTheirCodesBeforeTheIOExceptionBranch() {
        assertEquals(ErrorCode.SOCKET_TIMEOUT, ErrorCode.getErrorCode(new SocketTimeoutException()));
        assertEquals(ErrorCode.PARAMETER_ERROR, ErrorCode.getErrorCode(new UnsupportedEncodingException()));
        assertEquals(ErrorCode.HOST_ERROR, ErrorCode.getErrorCode(new IllegalArgumentException()));
        assertEquals(ErrorCode.RESPONSE_ERROR, ErrorCode.getErrorCode(new IllegalStateException()));
        assertEquals(ErrorCode.UNKNOW_HOST, ErrorCode.getErrorCode(new UnknownHostException()));
        assertEquals(ErrorCode.CONNECTION_ERROR, ErrorCode.getErrorCode(new ConnectException()));
        assertEquals(ErrorCode.VERIFY_CA_FAIL, ErrorCode.getErrorCode(new SSLHandshakeException("x")));
        assertEquals(ErrorCode.VERIFY_CA_FAIL, ErrorCode.getErrorCode(new KeyStoreException()));
        // A plain IOException is judged by its message: a hostname-not-verified message counts as
        // a certificate failure, and any other, like "reset", as a server connection error.
        assertEquals(ErrorCode.VERIFY_CA_FAIL, ErrorCode.getErrorCode(new IOException("Hostname a was not verified")));
        assertEquals(ErrorCode.CONNECTION_SERVER_ERROR, ErrorCode.getErrorCode(new IOException("reset")));
        assertEquals(ErrorCode.CONNECTION_SERVER_ERROR, ErrorCode.getErrorCode(new RuntimeException()));
        // A null exception gives UNKNOW_ERROR rather than failing.
        assertEquals(ErrorCode.UNKNOW_ERROR, ErrorCode.getErrorCode(null));
    }

    @Test
    public void handleReportsTheExceptionsCodeAndNeedsAContext() {
        Recorder recorder = new Recorder();
        // onError receives the code that getErrorCode gives for the exception, together with its
        // message.
        ErrorCode.handle(RuntimeEnvironment.getApplication(), 500, new SocketTimeoutException(), recorder);
        assertEquals(ErrorCode.SOCKET_TIMEOUT, (int) recorder.errorNo);
        assertEquals("请求超时，请检查网络再重试", recorder.errorMsg);

        Recorder noContext = new Recorder();
        // Without a context the callback is never called.
        ErrorCode.handle(null, 500, null, noContext);
        assertNull(noContext.errorNo);
    }
}
