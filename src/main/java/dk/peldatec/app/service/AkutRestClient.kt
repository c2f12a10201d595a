package dk.peldatec.app.service

import dk.peldatec.app.service.base.BaseRestClient

object AkutRestClient : BaseRestClient<AkutAPI>(AkutAPI::class.java) {

    /**
     * Retrofit requires the trailing slash, and relative paths like "v2/files" resolve under
     * "api/".
     */
    override fun getBaseUrl(): String = "https://backend.example/api/"

    override fun getTestUrl(): String = "https://backend-test.example/api/"

}
