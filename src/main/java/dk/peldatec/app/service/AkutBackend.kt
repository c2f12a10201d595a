/*
 * Keeps the category list and each subcategory's unzipped PDFs on disk, and decides what to
 * download. updateIfNecessary fetches the categories and saves them as JSON in shared preferences.
 * It then queues one zip download per subcategory that is newer than the saved timestamp or lacks
 * a scale PDF. Each archive is unzipped on a background thread, and the download that empties the
 * queue saves the timestamp and language and reports completion on statePublisher. getScaleValue
 * maps a scale step to a weight, age label and PDF name, which getPdf resolves under the
 * subcategory's folder.
 */
package dk.peldatec.app.service

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.SystemClock
import android.util.SparseArray
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dk.peldatec.R
import dk.peldatec.app.AkutApplication
import dk.peldatec.app.model.Category
import dk.peldatec.app.model.Subcategory
import io.reactivex.subjects.PublishSubject
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Collections
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import timber.log.Timber

/**
 * Preference keys for the categories JSON, the language code and the newest last_updated_at of a
 * completed update.
 */
private const val SP_KEY_CATEGORIES = "akut_categories"
private const val SP_KEY_LANGUAGE = "akut_language"
private const val SP_KEY_TIMESTAMP = "akut_timestamp"
/**
 * Lives under the app's files dir; each subcategory gets its own folder, named by its id, beneath
 * it.
 */
private const val PDF_DIR = "akut_pdf"

const val SCALE_INTERVALS = 48

const val PDF_INFANT = "nyfoedt.pdf"
const val PDF_REVIVE_INFANT = "genoplivning_nyfoedt.pdf"
const val PDF_REVIVE_CHILD = "genoplivning_boern.pdf"
const val PDF_TERMS = "terms_android.pdf"
/**
 * Format patterns filled in by getScaleValue: kilograms, months, and years then kilograms.
 */
const val PDF_WEIGHT = "%d_kg.pdf"
const val PDF_MONTHS = "%d_mdr.pdf"
const val PDF_YEARS = "%d_aar_%d_kg.pdf"

class AkutBackend(private val sp: SharedPreferences,
                  private val res: Resources,
                  private val filePath: String) : AnkoLogger {

    /**
     * Set when an update ends with nothing pending or with every queued archive unzipped; onFailed
     * does not clear it.
     */
    var isInitialized: Boolean = false
        private set
    /**
     * Blocks overlapping runs of updateIfNecessary; onInitialized and onFailed clear it.
     */
    private var isUpdating = false

    /**
     * An empty list makes getCategories fall back to the JSON saved in shared preferences.
     */
    var currentCategories: List<Category> = listOf()

    /**
     * Memo for getScaleValue keyed by scale step.
     */
    private val scaleCache = SparseArray<ScaleValue>()

    companion object {
        // Volatile, so a thread reading getInstance sees the instance that init wrote.
        @Volatile
        private var instance: AkutBackend? = null
        // Carries the STATE_* values; a PublishSubject replays nothing, so a subscriber sees only
        // states emitted after it subscribes.
        val statePublisher = PublishSubject.create<Int>()
        const val STATE_UPDATING = 1
        const val STATE_UPDATE_COMPLETE = 2
        const val STATE_FAILED = 3
        // This queue lives in the companion and is shared by every download callback. An id is
        // removed only after its archive has been unzipped, by the unzipping threads at once, so
        // the list is synchronized.
        val itemsToDownload: MutableList<Long> = Collections.synchronizedList(mutableListOf())

        // Must run before getInstance, which throws until then. A second call replaces the
        // instance, and with it the scale cache.
        fun init(context: Context) {
            instance = AkutBackend(PreferenceManager.getDefaultSharedPreferences(context),
                    context.resources,
                    context.filesDir.toString() + File.separator + PDF_DIR + File.separator)
        }

        fun getInstance(): AkutBackend = instance
                ?: throw IllegalStateException("Not initialized")
    }

    init {
        Timber.d("File path: $filePath")
    }

    /**
     * After a failed fetch leaves currentCategories empty, this returns the last list saved by
     * saveCategories.
     */
    fun getCategories(): List<Category> {
        if (currentCategories.isEmpty()) {
            val sharedPreferences = AkutApplication
                    .getApplicationContext()
                    ?.let { PreferenceManager.getDefaultSharedPreferences(it) }
            if (sharedPreferences?.getString(SP_KEY_CATEGORIES, "") != "") {
                currentCategories = Gson().fromJson(sharedPreferences?.getString(SP_KEY_CATEGORIES,null),  object:TypeToken<ArrayList<Category>>() {}.type)
            }
        }

        return currentCategories
    }

    /**
     * Called only after a non-empty fetch, so an empty result never overwrites the saved list.
     */
    private fun saveCategories(categories : List<Category>){
        val sharedPreferences = AkutApplication
                .getApplicationContext()
                ?.let { PreferenceManager.getDefaultSharedPreferences(it) }
        sharedPreferences?.edit {
            putString(SP_KEY_CATEGORIES, Gson().toJson(categories))
        }
    }

    /**
     * Searches every category's subcategories and returns null when no id matches.
     */
    fun getSubcategoryById(id: Long): Subcategory? {
        return getCategories()
                .flatMap { it.sub_categories }
                .firstOrNull { it.id == id }

    }

    internal fun getLanguageCode(): String {
        return if (Locale.getDefault().language == "da") "dk" else "dk"
    }


    /**
     * Clears isUpdating so updateIfNecessary can run again, then publishes completion.
     */
    internal fun onInitialized() {
        this.isUpdating = false
        this.isInitialized = true
        statePublisher.onNext(STATE_UPDATE_COMPLETE)

    }

    /**
     * Leaves isInitialized unchanged, so data from an earlier update stays usable.
     */
    internal fun onFailed() {
        this.isUpdating = false
        statePublisher.onNext(STATE_FAILED)
    }

    /**
     * On error it calls back with an empty list, which updateIfNecessary treats as failure.
     */
    private fun getCategories(callback: (List<Category>) -> Unit) {
        val call = AkutRestClient.service().getCategories(getLanguageCode())
        call.enqueue {
            onSuccess = { categories ->
                Timber.d("Got categories successfully!")
                callback(categories)
            }
            onError = { code, message ->
                Timber.e("Failed to get categories: ($code) $message")
                callback(listOf())
            }
        }

    }

    /**
     * timestamp is the newest last_updated_at across all subcategories and is saved only when the
     * queue empties.
     */
    private fun downloadFile(timestamp: Long, fileUrl: String, id: Long) {
        Timber.d("Downloading files (language: ${getLanguageCode()})...")
        val startTime = SystemClock.elapsedRealtime()
        AkutRestClient.service().getFileFromUrl(fileUrl).enqueue {
            onSuccess = {
                val interval = SystemClock.elapsedRealtime() - startTime
                Timber.d("Successfully downloaded files. Time spent: $interval ms")
                // Unzipping runs off the main thread
                doAsync {
                    unzipFiles(it.byteStream(), id)
                    // Removal follows the unzip, so the queue empties only after this archive is
                    // on disk.
                    itemsToDownload.remove(id)
                    if (itemsToDownload.isEmpty()) {
                        Timber.d("Persisting time stamp and language")
                        sp.edit {
                            putLong(SP_KEY_TIMESTAMP, timestamp)
                            putString(SP_KEY_LANGUAGE, getLanguageCode())
                        }
                        uiThread {
                            onInitialized()
                        }
                    }
                }
            }

            // A single failed download fails the whole update.
            onError = { code, message ->
                Timber.e("Error $code downloading file $fileUrl")
                Timber.e(message)
                onFailed()
            }
        }
    }

    /**
     * Replaces the subcategory's folder with the archive's contents. Errors are logged and
     * swallowed here, so the caller removes the id from the queue even when unzipping failed.
     */
    internal fun unzipFiles(input: InputStream, id: Long) {
        try {
            Timber.d("Unzipping files...")
            val startTime = SystemClock.elapsedRealtime()
            val dir = File(filePath + id)

            // Deleting first drops files that the new archive no longer contains.
            if (dir.exists()) {
                if (dir.deleteRecursively()) {
                    Timber.d("Directory deleted")
                }
            }

            if (dir.mkdirs()) {
                Timber.d("Directory created: $dir")
            }
            ZipInputStream(BufferedInputStream(input)).use { stream ->
                var entry = stream.nextEntry
                while (entry != null) {
                    val path = filePath + id + "/" + entry.name
                    Timber.d("Creating file: $path")
                    // An IOException on one entry is logged, and the loop moves on to the next
                    // entry.
                    try {
                        // Entries must stay inside the target directory
                        if (!File(path).canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                            Timber.e("Skipping entry outside target directory: $path")
                        } else {
                            FileOutputStream(path).use { output -> stream.copyTo(output) }
                        }
                    } catch (e: IOException) {
                        Timber.e(e, "Failed to create file: $path")
                    }
                    stream.closeEntry()
                    entry = stream.nextEntry
                }
            }

            val interval = SystemClock.elapsedRealtime() - startTime
            Timber.d("Done unzipping files. Time spent: $interval ms.")
        } catch (e: Exception) {
            Timber.e(e, "Failed to unzip files")
        }
    }

    /**
     * Uses the same filePath + id + "/" + name layout that unzipFiles writes, and returns null if
     * the file is absent.
     */
    fun getPdf(fileName: String, id: Long): File? {
        val file = File("$filePath$id/$fileName")
        if (file.exists()) {
            Timber.d("Found file: $file.")
            return file
        }
        Timber.d("File $file not found")
        return null
    }


    /**
     * Reads one entry ahead: creating the iterator already advances the stream to its first entry,
     * and hasNext checks that prefetched entry.
     */
    @Throws(IOException::class)
    fun ZipInputStream.iterator(): Iterator<ZipEntry> = object : Iterator<ZipEntry> {
        var next = this@iterator.nextEntry

        override fun hasNext(): Boolean = next != null

        override fun next(): ZipEntry {
            val result = next ?: throw NoSuchElementException()
            next = this@iterator.nextEntry
            return result
        }
    }

    /**
     * Returns at once while another update is running. Otherwise it makes three passes over the
     * subcategories before deciding whether the update is already complete.
     */
    fun updateIfNecessary() {
        if (isUpdating)
            return
        isUpdating = true
        getCategories { categories ->
            currentCategories = categories
            if (currentCategories.isEmpty()) {
                onFailed()
            } else {
                saveCategories(currentCategories)
                var queuedDownloads = false
                var latestTimestamp = 0L
                val previousTimestamp = sp.getLong(SP_KEY_TIMESTAMP, 0L)

                // Finds the newest last_updated_at. For example, 100, 250 and 180 give 250, which
                // is saved once all downloads finish.
                categories.forEach { category ->
                    category.sub_categories.forEach { subCategory ->
                        if (latestTimestamp < subCategory.last_updated_at) {
                            latestTimestamp = subCategory.last_updated_at
                        }
                    }
                }

                // Queues every subcategory updated after the saved timestamp. With a saved 200,
                // only the one at 250 of 100, 250 and 180 is downloaded.
                categories.forEach { category ->
                    category.sub_categories.forEach { subCategory ->
                        if (subCategory.last_updated_at > previousTimestamp) {
                            itemsToDownload.add(subCategory.id)
                            downloadFile(latestTimestamp, subCategory.download_url, subCategory.id)
                            queuedDownloads = true
                        }
                    }
                }

                Timber.e("Start check for file exists")

                val startTime = SystemClock.elapsedRealtime()
                // Checks scale steps 1 to 47 of every subcategory for their PDFs and queues a
                // download when one is missing.
                categories.forEach { category ->
                    category.sub_categories.forEach { subCategory ->
                        for (i in 1..47) {
                            val scaleValue = getScaleValue(i)
                            if (scaleValue.file != null) {
                                val pdf = getPdf(scaleValue.file, subCategory.id)
                                if (pdf == null || !pdf.exists()) {
                                    Timber.e("PDF not found: Downloading sub id: ${subCategory.id}")
                                    // The contains check queues a subcategory once, however many
                                    // of its files are missing.
                                    if (!itemsToDownload.contains(subCategory.id))
                                    {
                                        itemsToDownload.add(subCategory.id)
                                        downloadFile(latestTimestamp, subCategory.download_url, subCategory.id)
                                        queuedDownloads = true
                                    }
                                }
                            }
                            else{
                                Timber.e("FILE NULL SCALE-AGE IS: ${scaleValue.age}")
                            }
                        }
                    }
                }
                Timber.e("End check for file exists: ${SystemClock.elapsedRealtime() - startTime}")

                // With nothing queued, the update completes here; otherwise the download that
                // empties the queue calls onInitialized.
                if (!queuedDownloads) {
                    onInitialized()
                }
            }
        }
    }

    fun getScaleValue(scale: Int): ScaleValue {
        // Maps a scale step to its weight, age label and PDF file name; results are cached
        if (scaleCache.indexOfKey(scale) >= 0) {
            return scaleCache[scale]
        }

        val age: String
        val fileName: String?
        val weight = if (scale == -1) 0 else (scale + 3)
        val ageScale = (scale + 3)

        // Steps -4 to 0 give ageScale -1 to 3, and all of them get the newborn label and
        // PDF_INFANT.
        if (ageScale in -1..3) {
            age = res.getString(R.string.scale_age_newborn)
            fileName = PDF_INFANT
        } else {
            // For example, step 5 gives ageScale 8, which is 6 months and fills PDF_MONTHS with 6.
            if (ageScale in 4..9) {
                val months = when (ageScale) {
                    4 -> 1
                    5 -> 2
                    6 -> 3
                    7 -> 4
                    8 -> 6
                    9 -> 9
                    else -> -1
                }
                fileName = PDF_MONTHS.format(months)
                age = "$months ${res.getQuantityString(R.plurals.scale_age_months, months)}"
            } else if (ageScale in 10..33) {
                // For example, step 14 gives ageScale 17, which is 4 years and fills PDF_YEARS
                // with 4 and 17.
                val years = if (ageScale in 10..11) {
                    1
                } else if (ageScale in 12..13) {
                    2
                } else if (ageScale in 14..15) {
                    3
                } else if (ageScale in 16..18) {
                    4
                } else if (ageScale in 19..20) {
                    5
                } else if (ageScale in 21..23) {
                    6
                } else if (ageScale in 24..26) {
                    7
                } else if (ageScale in 27..29) {
                    8
                } else if (ageScale in 30..32) {
                    9
                } else {
                    10
                }
                fileName = PDF_YEARS.format(years, weight)
                age = "$years ${res.getQuantityString(R.plurals.scale_age_years, years)}"
            } else if (ageScale in 34..50) {
                // From ageScale 34 the file is chosen by weight alone. For example, step 35 gives
                // 38, which is 11 years and fills PDF_WEIGHT with 38.
                val years = if (ageScale in 34..36) {
                    10
                } else if (ageScale in 37..40) {
                    11
                } else if (ageScale in 41..44) {
                    12
                } else if (ageScale in 45..48) {
                    13
                } else {
                    14
                }
                fileName = PDF_WEIGHT.format(ageScale)
                age = "$years ${res.getQuantityString(R.plurals.scale_age_years, years)}"
            } else {
                // Above ageScale 50 there is no age label, only a weight file.
                fileName = PDF_WEIGHT.format(ageScale)
                age = ""
            }
        }
        val value = ScaleValue(weight, age, fileName)
        // Every step is cached, even one outside the known ranges, so each is computed once per
        // instance.
        scaleCache.put(scale, value)

        return value
    }

    /**
     * As getScaleValue builds it, file is never null.
     */
    data class ScaleValue(val weight: Int, val age: String, val file: String?)
}
