/*
 * Lets the user buy Dalvemex Plus: each of three purchase buttons asks for an iDEAL bank, then
 * requests a payment URL and opens it through an ACTION_VIEW intent. The bank list lives in the
 * shared IdealIssuer.allIdealIssuers. It is first fetched in the background when the view is
 * created. A button tap reuses that cached list, or fetches it behind a loading dialog. The
 * isLoadingIdealIssuers flag keeps two fetches from running at the same time.
 */
package nl.dalvemex.android.fragments

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import nl.dalvemex.android.R
import nl.dalvemex.android.activities.HeaderActivity
import nl.dalvemex.android.data.http.DalvemexApi
import nl.dalvemex.android.data.model.IdealIssuer
import nl.dalvemex.android.extensions.showLoadingDialog

class DalvemexPlusFragment : Fragment() {
    /**
     * Set while a getIdealIssuers request is running, and cleared in its callback whether the
     * request failed or not.
     */
    private var isLoadingIdealIssuers = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        loadIdealIssuers(true) {}

        return inflater.inflate(R.layout.fragment_dalvemex_plus, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getParent()?.findViewById<TextView>(R.id.headerSaveButton)?.text = "Koop Dalvemex Plus"
        getParent()?.findViewById<TextView>(R.id.headerSaveButton)?.setOnClickListener { }
        getParent()?.findViewById<TextView>(R.id.headerBackButton)?.setOnClickListener { activity?.finish() }

        requireView().findViewById<Button>(R.id.purchase_one_week).setOnClickListener { plusSelectIdealIssuer("one_week") }
        requireView().findViewById<Button>(R.id.purchase_one_month).setOnClickListener { plusSelectIdealIssuer("one_month") }
        requireView().findViewById<Button>(R.id.purchase_three_months).setOnClickListener { plusSelectIdealIssuer("three_months") }
    }

    private fun getParent() = activity as? HeaderActivity

    private fun loadIdealIssuers(loadInBackground: Boolean, callback: () -> Unit) {
        // An empty cache, including one left empty by a failed fetch, starts a new request;
        // otherwise the callback runs at once.
        if (IdealIssuer.allIdealIssuers.count() == 0) {

            val dialog = if (!loadInBackground) context?.showLoadingDialog() else null
            // While a request is already running, no second one starts and this call's callback is
            // not run.
            if (!isLoadingIdealIssuers) {
                isLoadingIdealIssuers = true

                DalvemexApi.getIdealIssuers { issuers, error ->
                    dialog?.dismiss()
                    // On an error the cache stays as it was, but the callback still runs.
                    if (error == null && issuers != null)
                        IdealIssuer.allIdealIssuers = issuers.toMutableList()
                    isLoadingIdealIssuers = false
                    callback()
                }
            }
        } else {
            callback()
        }
    }


    private fun plusSelectIdealIssuer(productId: String) {
        loadIdealIssuers(false) {
            val ctx = activity
            val alert = if (ctx != null) {
                val builder = AlertDialog.Builder(ctx)
                builder.setTitle(R.string.select_your_bank)

                // Items are listed in cache order, so the tapped index which maps straight back to
                // its issuer; an empty cache gives a dialog with no banks.
                builder.setItems(IdealIssuer.allIdealIssuers.map { it.name }.toTypedArray()) { _, which ->
                    val issuer = IdealIssuer.allIdealIssuers[which]

                    purchasePlus(productId, issuer.id)
                }

                builder.create()
            } else null
            alert?.show()
        }
    }

    /**
     * Any URL that comes back with no error opens through ACTION_VIEW; a missing URL or any error
     * shows a toast instead.
     */
    fun purchasePlus(productId: String, idealIssuerId: String?) {
        DalvemexApi.purchasePlus(productId, idealIssuerId) { url, error ->
            if (url != null && error == null) {
                val uri = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            } else {
                Toast.makeText(activity, "Kan Dalvemex Plus niet aanschaffen", Toast.LENGTH_LONG).show()
            }
        }
    }
}
