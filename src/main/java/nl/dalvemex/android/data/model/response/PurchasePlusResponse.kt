/*
 * Carries one checkout_url string from the reply, null when the key is missing.
 */
package nl.dalvemex.android.data.model.response

import com.google.gson.annotations.SerializedName

open class PurchasePlusResponse {

    @SerializedName("checkout_url")
    var checkoutUrl: String? = null

}
