/*
 * Wraps Retrofit's callback in optional success and error lambdas, set up through the
 * builder-style enqueue extension. Transport failures are retried by cloning the call and
 * enqueueing this same object again, so one attempt counter covers every retry. HTTP responses are
 * never retried.
 */
package dk.peldatec.app.service

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

inline fun <TResponse> Call<TResponse>.enqueue(callback: APICallback<TResponse>.() -> Unit) {
    // The block sets onSuccess and onError before Retrofit receives the callback.
    APICallback<TResponse>().also(callback).also(this::enqueue)
}

class APICallback<TResponse> : Callback<TResponse> {

    var onSuccess: ((TResponse) -> Unit)? = null
    var onError: ((code: Int, message: String?) -> Unit)? = null

    /**
     * Counts retries. With RETRY_LIMIT 5, a call runs at most six times before onError gets code
     * -1.
     */
    private var attempt: Int = 0

    override fun onFailure(call: Call<TResponse>, t: Throwable) {

        Timber.e("Failure: $t")

        if (attempt < RETRY_LIMIT) {
            attempt += 1

            Timber.d("Retrying ($attempt)...")

            // A Retrofit call executes only once, so each retry needs a fresh clone.
            val newCall = call.clone()
            newCall.enqueue(this)
        } else {
            onError?.invoke(-1, t.message)
        }
    }

    override fun onResponse(
        call: Call<TResponse>,
        response: Response<TResponse>
    ) {
        val model = response.body()

        // A successful status with a null body still goes to onError.
        if (response.isSuccessful && model != null) {
            onSuccess?.invoke(model)
        } else {
            val code = response.code()
            val message = response.errorBody()?.string()

            Timber.e("Error in API call ($code): $message")

            onError?.invoke(code, message)
        }
    }

}

private const val RETRY_LIMIT = 5
