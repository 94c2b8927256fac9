/*
 * Parcelable holder for a list of deeplink URLs. The wrapped list may be null. urlList exposes
 * null as an empty list, while equals, hashCode, toString and parcelling use the raw value, so a
 * null list and an empty list are not equal. create builds a one-item history after rewriting the
 * known hosts to the configured endpoint.
 */
package com.epam.collection.deeplinks

import android.os.Parcel
import android.os.Parcelable
import app.storage.EndpointStore

class DeeplinkHistory(private val _urlList: List<String>?) : Parcelable {
    val urlList: List<String>
        get() = _urlList.orEmpty()

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Writing null here makes createStringArrayList return null on read, so a null list
        // survives the round trip.
        out.writeStringList(_urlList)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeeplinkHistory) return false

        if (_urlList != other._urlList) return false

        return true
    }

    override fun hashCode(): Int {
        return _urlList?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "DeeplinkHistory(_urlList=$_urlList)"
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where the Parcelable mechanism
         * looks for it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<DeeplinkHistory> = ParcelCreator()

        @JvmStatic
        fun create(endpointProvider: EndpointStore, singleUrl: String): DeeplinkHistory {
            return DeeplinkHistory(
                listOf(singleUrl.replaceBaseUrl(endpointProvider.endpoint, false))
            )
        }

        private fun String.replaceBaseUrl(baseUrl: String, isNewFront: Boolean): String {
            val newFrontDynamicPart = if (isNewFront) "/index.android.html#" else ""
            return replace("https://rewards.example", baseUrl + newFrontDynamicPart)
                .replace("https://m.rewards.example", baseUrl + newFrontDynamicPart)
        }
    }

    class ParcelCreator : Parcelable.Creator<DeeplinkHistory> {
        override fun createFromParcel(parcel: Parcel): DeeplinkHistory {
            return DeeplinkHistory(parcel.createStringArrayList())
        }

        override fun newArray(size: Int): Array<DeeplinkHistory?> {
            return arrayOfNulls<DeeplinkHistory>(size)
        }
    }
}
