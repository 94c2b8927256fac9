/*
 * Declares a Retrofit endpoint that posts a Credentials object as a Gson-encoded JSON body. The
 * call is exposed as an RxJava Completable, which completes on a successful response and errors
 * otherwise.
 */
package api

import io.reactivex.Completable
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * The push API: posts the push-delivery credentials to the URL it is given.
 */
interface AuthListener {

    @POST
    fun post(@Url url: String, @Body credentials: Credentials): Completable

    /**
     * Gson names the JSON fields after the properties, so the body carries sdUuid and sdLogin.
     */
    data class Credentials(val sdUuid: String, val sdLogin: String)

    companion object {
        /**
         * Retrofit builds the API; baseUrl only anchors relative URLs, as post takes whole ones.
         */
        @JvmStatic
        fun create(baseUrl: String): AuthListener = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AuthListener::class.java)
    }
}
