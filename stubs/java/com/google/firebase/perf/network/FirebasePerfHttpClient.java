/*
 * Stand-in for com.google.firebase.perf.network.FirebasePerfHttpClient of Firebase Performance
 * Monitoring (not served by any public Maven registry). It only runs the request; nothing is
 * measured or reported.
 */
package com.google.firebase.perf.network;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class FirebasePerfHttpClient {

    private FirebasePerfHttpClient() {
    }

    public static HttpResponse execute(HttpClient httpClient, HttpUriRequest request) throws IOException {
        return httpClient.execute(request);
    }
}
