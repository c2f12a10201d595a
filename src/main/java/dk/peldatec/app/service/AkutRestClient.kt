package dk.peldatec.app.service

import android.os.Handler
import android.os.Looper
import dk.peldatec.app.service.base.BaseRestClient
import retrofit2.Retrofit

object AkutRestClient : BaseRestClient<AkutAPI>(AkutAPI::class.java) {

    /**
     * Retrofit requires the trailing slash, and relative paths like "v2/files" resolve under
     * "api/". The system property akut.base_url, where set, points it at another server.
     */
    override fun getBaseUrl(): String = System.getProperty("akut.base_url", "https://backend.example/api/")

    override fun getTestUrl(): String = "https://backend-test.example/api/"

    /**
     * Callbacks run on the main thread, as Retrofit does by itself on Android, also where it
     * does not take the host for Android (Robolectric).
     */
    override fun retrofit(builder: Retrofit.Builder) {
        builder.callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
    }

}
