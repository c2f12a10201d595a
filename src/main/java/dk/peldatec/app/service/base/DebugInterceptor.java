/*
 * Logs each request's method and URL at debug level through Timber before passing it down the
 * OkHttp chain, then logs the response code with the same URL and returns the response as
 * received.
 */
package dk.peldatec.app.service.base;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import timber.log.Timber;

/**
 * Logs each request and the code of its response.
 */
public class DebugInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Timber.d("%s %s", request.method(), request.url());
        Response response = chain.proceed(request);
        Timber.d("%d %s", response.code(), request.url());
        return response;
    }
}
