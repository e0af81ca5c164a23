/*
 * Base for one-shot HTTP ad requests. execute builds the URL and fetch downloads the body once,
 * handing it to the subclass's parseBody. Later fetches on the same instance go to parseEmpty.
 * Every failure surfaces as a RequestException.
 */
package com.soltebex.sdk.perf.request;

import com.soltebex.sdk.perf.util.DeviceInfo;
import com.soltebex.sdk.perf.util.HttpConnector;

import java.io.IOException;
import java.net.HttpURLConnection;

public abstract class RequestExecutor<T> {

    // Body of the last response; once it is set, further fetches
    // return parseEmpty() instead of performing a new request
    protected String cachedBody = null;

    public T execute(MNGRequestBuilder builder) {
        return fetch(builder.buildUrl(), builder);
    }

    public abstract T parseEmpty();

    public abstract T parseBody(String body, MNGRequestBuilder builder);

    public T fetch(String url, final MNGRequestBuilder builder) {
        if (cachedBody == null) {
            HttpURLConnection connection = null;

            try {
                connection = HttpConnector.openConnection(url);
                // The body is cached before the status is checked, so once a body has been read,
                // later fetches skip the network.
                cachedBody = DeviceInfo.readStream(connection.getInputStream());

                final int statusCode = connection.getResponseCode();

                if (statusCode != -1) {
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        return parseBody(cachedBody, builder);
                    } else {
                        throw new RequestException("Server error");
                    }
                } else {
                    throw new RequestException("Server error");
                }

            } catch (RequestException e) {
                // Rethrown as it is, so parse results such as "No fill" are not rewrapped as
                // "Network error".
                throw e;
            } catch (IOException e) {
                throw new RequestException("Network error", e);
            } catch (Exception e) {
                throw new RequestException("Network error", e);
            } finally {
                // Runs on success and on failure, so the connection is released either way.
                if (connection != null) connection.disconnect();
            }
        }else{
            return parseEmpty();
        }
    }

}
