package com.epam.collection.data

import api.AuthListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.IOException

object QueryRepository {
    @JvmStatic
    fun reportPushDeliveryToOtherUrl(
        pushApi: AuthListener,
        url: String,
        sdUuid: String,
        sdLogin: String
    ) {
        // Resubscribes up to three times after an IOException, so there are at most four attempts.
        // Any other error ends the call at once; neither the result nor the error is used.
        pushApi.post(url, AuthListener.Credentials(sdUuid, sdLogin))
            .retry(3) { it is IOException }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = {})
    }
}
