package ar.com.mineren.mobile.net;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * HTTP PATCH request (the legacy org.apache.http on Android has none).
 */
public class HttpPatch extends HttpEntityEnclosingRequestBase {

    public HttpPatch(URI uri) {
        setURI(uri);
    }

    @Override
    public String getMethod() {
        return "PATCH";
    }
}
