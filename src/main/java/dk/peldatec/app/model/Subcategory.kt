/*
 * Subcategory record with name, update time, file count and download URL, each field marked
 * @Expose for Gson.
 */
package dk.peldatec.app.model

import com.google.gson.annotations.Expose
import java.io.Serializable

data class Subcategory(
    @Expose val id: Long,
    @Expose val name: String,
    @Expose val last_updated_at: Long,
    @Expose val file_count: Long,
    @Expose val download_url: String
) : Serializable
