// Stand-in for Twitter Kit's TwitterApiClient: Retrofit 1 services on the Twitter API address (system property
// "twitter.api.url", default https://api.twitter.com) whose requests carry the session's OAuth Authorization header.
package com.twitter.sdk.android.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RestAdapter;
import retrofit.client.Client;
import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.client.UrlConnectionClient;
import retrofit.mime.TypedOutput;
import standin.ApiServer;

public class TwitterApiClient {
    private final RestAdapter restAdapter;

    public TwitterApiClient(final TwitterSession session) {
        final TwitterAuthConfig authConfig = TwitterCore.getInstance().getAuthConfig();
        final Client http = new UrlConnectionClient();
        // The header is added by the client, not by a RequestInterceptor, because signing needs the request's
        // method, URL and form fields, which an interceptor does not see.
        restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("twitter.api.url", "https://api.twitter.com"))
                .setClient(new Client() {
                    @Override
                    public Response execute(Request request) throws IOException {
                        Map<String, String> auth = session.getAuthToken().getAuthHeaders(authConfig,
                                request.getMethod(), request.getUrl(), formFields(request.getBody()));
                        List<Header> headers = new ArrayList<Header>(request.getHeaders());
                        headers.add(new Header("Authorization", auth.get("Authorization")));
                        return http.execute(new Request(request.getMethod(), request.getUrl(), headers,
                                request.getBody()));
                    }
                })
                .build();
    }

    protected <T> T getService(Class<T> service) {
        return restAdapter.create(service);
    }

    /** The fields of a form-encoded body (they are part of the OAuth signature); empty for other bodies. */
    private static Map<String, String> formFields(TypedOutput body) throws IOException {
        if (body != null && body.mimeType().startsWith("application/x-www-form-urlencoded")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            body.writeTo(out);
            return ApiServer.parseForm(out.toString("UTF-8"));
        }
        return new HashMap<String, String>();
    }
}
