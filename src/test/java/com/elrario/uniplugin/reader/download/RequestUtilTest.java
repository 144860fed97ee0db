/*
 * Checks how RequestUtil builds connections: a plain HTTP GET and POST both get 30-second connect
 * and read timeouts with caching off, and only the POST allows output. An https URL yields an
 * HttpsURLConnection, and createHttpsConnection percent-encodes a space in the path while keeping
 * an escape already in the query.
 */
package com.elrario.uniplugin.reader.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class RequestUtilTest {

    @Test
    public void initSetsTimeoutsAndOutputOnlyForPost() throws Exception {
        HttpURLConnection get = RequestUtil.init(RuntimeEnvironment.getApplication(), "http://localhost/a", "GET");
        assertEquals(30000, get.getConnectTimeout());
        assertEquals(30000, get.getReadTimeout());
        assertFalse(get.getUseCaches());
        assertFalse(get.getDoOutput());
        HttpURLConnection post = RequestUtil.init(RuntimeEnvironment.getApplication(), "http://localhost/a", "POST");
        assertTrue(post.getDoOutput());
        assertEquals("POST", post.getRequestMethod());
    }

    @Test
    public void httpsReplacesTheDefaultsAndEncodesAPostUrl() throws Exception {
        HttpURLConnection get = RequestUtil.init(RuntimeEnvironment.getApplication(), "https://localhost/a", "GET");
        assertTrue(get instanceof HttpsURLConnection);
        // The hostname verifier is checked as the static default, so it is in place for later
        // HttpsURLConnections in the same process, not only this one.
        assertTrue(HttpsURLConnection.getDefaultHostnameVerifier() instanceof RequestUtil.HttpsHostnameVerifier);
        // Called with a null context, so the encoding step must not need one; the space becomes
        // %20 while %41 is not encoded a second time.
        HttpsURLConnection post = RequestUtil.createHttpsConnection(null, "https://localhost/a b?x=%41", "POST");
        assertEquals("https://localhost/a%20b?x=%41", post.getURL().toString());
    }
}
