/*
 * Builds one Retrofit service proxy per instance from an OkHttp client with equal connect and read
 * timeouts and a Gson converter. The constructor runs init, which calls the client, gson and
 * retrofit hooks in that order so subclasses can adjust each builder before it is built. The same
 * Gson instance backs the converter and getGson.
 */
package dk.peldatec.app.service.base;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class BaseRestClient<TService> {
    private static final int DEFAULT_TIMEOUT = 30;

    private DebugInterceptor mDebugInterceptor;

    private Class<TService> mServiceClass;

    private Retrofit mRetrofit;
    private TService mService;

    private Gson mGson;

    protected BaseRestClient(Class<TService> clazz) {
        mServiceClass = clazz;

        // Because init runs here, overriding hooks execute before the subclass constructor body
        // and cannot rely on fields it assigns.
        init();
    }

    protected void init() {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectTimeout(getTimeout(), TimeUnit.SECONDS)
                .readTimeout(getTimeout(), TimeUnit.SECONDS);

        client(clientBuilder);

        // Only fields carrying the Expose annotation are serialized or deserialized.
        GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();

        gson(gsonBuilder);

        mGson = gsonBuilder.create();

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(getBaseUrl())

                .client(clientBuilder.build())

                // Gson setup
                .addConverterFactory(GsonConverterFactory.create(mGson));

        retrofit(builder);

        mRetrofit = builder.build();

        mService = mRetrofit.create(mServiceClass);
    }

    protected abstract String getBaseUrl();

    protected abstract String getTestUrl();

    protected int getTimeout() {
        return DEFAULT_TIMEOUT;
    }

    protected void gson(GsonBuilder builder) {}

    protected void client(OkHttpClient.Builder builder) {}

    protected void debug(DebugInterceptor debugInterceptor) {}

    protected void retrofit(Retrofit.Builder builder) {
    }

    //region Getters

    public TService service() {
        return mService;
    }

    public Gson getGson() {
        return mGson;
    }

    /**
     * Gson's factory is registered before the retrofit hook, so Retrofit consults it first for
     * this annotation-free lookup.
     */
    public <T> Converter<ResponseBody, T> responseConverter(Type type) {
        return mRetrofit.responseBodyConverter(type, new Annotation[0]);
    }

    //endregion
}
