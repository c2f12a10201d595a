package dk.peldatec.app

import android.app.Application
import android.content.Context
import dk.peldatec.app.service.AkutBackend

/**
 * Think of this as if singleton
 * @property context Context?
 */
class AkutApplication : Application() {

    /**
     * The context is stored before AkutBackend.init runs, so code run from that init can already
     * read it through getApplicationContext.
     */
    override fun onCreate() {
        super.onCreate()

        // Keep a  static reference to application context
        context = applicationContext

        // Init backend
        AkutBackend.init(this)
    }

    companion object {

        /**
         * This is to keep a static reference to application context
         */
        var context: Context? = null

        /**
         * Gets context
         * @return Context?
         */
        fun getApplicationContext(): Context? {
            return context
        }
    }
}
