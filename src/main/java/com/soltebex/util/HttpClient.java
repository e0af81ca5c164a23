/*
 * Makes blocking HTTP requests through HttpURLConnection and returns an HttpResponse with the
 * status code, the body and one chosen response header. get accepts plain or secure URLs, uses a 5
 * second connect timeout and returns the Expires header. post sends a JSON body over HTTPS only,
 * uses a 15 second connect timeout and returns the header the caller names. Both read the whole
 * body through readStream and disconnect in finally, even when reading throws.
 */
package com.soltebex.util;

import com.soltebex.sdk.perf.util.TLSSocketFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpClient {
    // Get Webservice response
    public static HttpResponse get(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = null;
        try {
            //create the connection
            URL toCall = new URL(url);
            // Secure URLs get the TLSSocketFactory; other URLs use the default connection.
            if (url.startsWith("https")) {
                connection = (HttpsURLConnection) toCall.openConnection();
                connection.setConnectTimeout(5000);
                ((HttpsURLConnection) connection).setSSLSocketFactory(new TLSSocketFactory());
            } else {
                connection = (HttpURLConnection) toCall.openConnection();
                connection.setConnectTimeout(5000);
            }

            //add request header
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // The body is read before the status code. A status that makes getInputStream throw
            // therefore reaches the caller as an IOException, not as a response.
            String responseBody = readStream(connection.getInputStream());

            int responseCode = connection.getResponseCode();
            String expires = connection.getHeaderField("Expires");

            return new HttpResponse(responseCode, responseBody, expires);

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static HttpResponse post(String url,
                                     HashMap<String, String> headers,
                                     String data, String headerFieldToRetrieve) throws IOException {

        HttpsURLConnection connection = null;

        try {
            URL toCall = new URL(url);
            // The cast requires an https URL; an http URL fails here with a ClassCastException.
            connection = (HttpsURLConnection) toCall.openConnection();
            connection.setSSLSocketFactory(new TLSSocketFactory());
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);

            // headers must not be null, because it is iterated directly.
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            
            // This is set after the caller's headers, so it replaces any Content-Type the caller
            // passed.
            connection.setRequestProperty("Content-Type", "application/json");

            // The body is encoded with the platform default charset.
            connection.getOutputStream().write(data.getBytes());

            String responseBody = readStream(connection.getInputStream());

            int responseCode = connection.getResponseCode();
            String headerValue = connection.getHeaderField(headerFieldToRetrieve);

            return new HttpResponse(responseCode, responseBody, headerValue);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readStream(InputStream is) {
        BufferedReader rd = null;
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            rd = new BufferedReader(new InputStreamReader(is));

            while ((line = rd.readLine()) != null) {
                // A newline follows every line, including the last, so a non-empty body always
                // ends with a newline. On a read error, the text gathered so far is returned.
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }
}
