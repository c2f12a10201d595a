package dk.peldatec.app.service

import dk.peldatec.app.service.base.BaseRestClient

object AkutRestClient : BaseRestClient<AkutAPI>(AkutAPI::class.java) {

    /**
     * Retrofit requires the trailing slash, and relative paths like "v2/files" resolve under
     * "api/". The system property akut.base_url, where set, points it at another server.
     */
    override fun getBaseUrl(): String = System.getProperty("akut.base_url", "https://backend.example/api/")

    override fun getTestUrl(): String = "https://backend-test.example/api/"

}
