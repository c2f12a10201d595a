/*
 * Retrofit endpoints: categories by language, a file by subcategory id, and a download from an
 * absolute URL that replaces the base URL.
 */
package dk.peldatec.app.service

import dk.peldatec.app.model.Category
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

interface AkutAPI {

    @GET("v2/files/categories")
    fun getCategories(
        @Query("lang") language: String
    ): Call<List<Category>>

    @GET("v2/files")
    fun getFile(
        @Query("sub_category_id") id: Long,
        @Query("lang") language: String
    ): Call<ResponseBody>

    @GET
    fun getFileFromUrl(@Url url: String): Call<ResponseBody>

}
