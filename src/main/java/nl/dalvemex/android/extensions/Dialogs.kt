/*
 * Builds the app's Material dialogs as Context extensions: a loading dialog the user cannot
 * cancel, an error dialog with an optional retry, and pickers for one church, several churches or
 * a study level. The pickers take their options from the shared lists Church.churches and
 * StudyLevel.levels. When a list is empty, the public picker shows the loading dialog, fetches the
 * data through DalvemexApi, stores it in that list, and only then builds the picker inside the
 * callback. Choices and cancellation go back to the caller through its lambdas, not through return
 * values.
 */
package nl.dalvemex.android.extensions

import android.content.Context
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onCancel
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.listItems
import com.afollestad.materialdialogs.list.listItemsMultiChoice

import nl.dalvemex.android.R
import nl.dalvemex.android.data.http.DalvemexApi
import nl.dalvemex.android.data.model.Church
import nl.dalvemex.android.data.model.StudyLevel

fun Context.showLoadingDialog(message: String = "Laden..."): MaterialDialog {
    val dialog = MaterialDialog(this)
        .customView(R.layout.dialog_loading_register)
        .cancelable(false)

    dialog.show()

    // The text is set after show() through safe calls, so if the custom view or the loadingMessage
    // view is absent, the message is skipped without an error.
    dialog.getCustomView()?.findViewById<TextView>(R.id.loadingMessage)?.text = message

    return dialog
}

fun Context.showErrorDialog(
    title: String? = null,
    message: String? = null,
    onRetry: (() -> Unit)? = null
): MaterialDialog {
    val dialog = MaterialDialog(this)

    title?.let {
        dialog.title(text = title)
    }

    message?.let {
        dialog.message(text = message)
    }

    onRetry?.let {
        // The retry callback runs before the dismiss, so it can open new dialogs while this one is
        // still closing.
        dialog.positiveButton(text = "Opnieuw") {
            onRetry()
            it.dismiss()
        }
    }

    dialog.negativeButton(text = "Sluiten") {
        it.dismiss()
    }

    dialog.show()

    return dialog
}

fun Context.showChurchPicker(
    didSelectChurch: (church: Church) -> Unit,
    didCancel: () -> Unit
): MaterialDialog {
    val dialog = MaterialDialog(this)
        .title(text = "Kies je kerkstroming")
        .listItems(
            items = Church.churches.map { it.name!! },
            waitForPositiveButton = false,
            selection = { materialDialog, index, _ ->
                didSelectChurch(Church.churches[index])
                materialDialog.dismiss()
            }
        )
        .positiveButton(text = "Sluiten")
        .onCancel {
            didCancel()
        }

    dialog.show()

    return dialog
}

fun Context.showMultiChurchPicker(
    didSelectChurches: (churches: List<Church>) -> Unit,
    selectedChurches: List<Church> = listOf(),
    didCancel: () -> Unit
): MaterialDialog? {
    // While the list is loading, this returns null and the dialog appears later from the callback,
    // so callers only get a dialog back when the cache was already filled.
    if (Church.churches.size == 0) {
        val dialog = showLoadingDialog()

        DalvemexApi.getAllChurches { churches, error ->
            dialog.dismiss()

            if (error == null) {
                // Caching the result means later calls skip the network and loading dialog.
                Church.churches = churches!!.toMutableList()

                showChurchesDialog(didSelectChurches, selectedChurches, didCancel)
            } else {
                showErrorDialog(message = error)
                didCancel()
            }
        }
    } else {
        return showChurchesDialog(didSelectChurches, selectedChurches, didCancel)
    }

    return null
}

private fun Context.showChurchesDialog(
    didSelectChurches: (churches: List<Church>) -> Unit,
    selectedChurches: List<Church> = listOf(),
    didCancel: () -> Unit
): MaterialDialog {
    // Preselection matches churches by id rather than by instance; with cached [A(1), B(2), C(3)]
    // and selected [C], this gives [2], and a church not in the cache gives -1.
    var selection = selectedChurches
        .map { church ->
            Church.churches.indexOfFirst { it.id == church.id }
        }
        .toIntArray()

    val dialog = MaterialDialog(this)
        .title(text = "Kies kerkstromingen")
        .listItemsMultiChoice(
            items = Church.churches.map { it.name!! },
            initialSelection = selection,
            waitForPositiveButton = false,
            selection = { _, indices, _ ->
                selection = indices
            }
        )
        .positiveButton(text = "Klaar") {
            // Results follow cache order, not tap order: indices [2, 0] give [A, C].
            val selectedItems = Church.churches.filterIndexed { index, _ ->
                selection.contains(index)
            }

            didSelectChurches(selectedItems)
        }
        .negativeButton(text = "Sluiten")
        .onCancel {
            didCancel()
        }

    dialog.show()

    return dialog
}

fun Context.showStudyLevelPicker(
    didSelectLevel: (level: StudyLevel) -> Unit,
    didCancel: () -> Unit
) {
    if (StudyLevel.levels.size == 0) {
        val dialog = showLoadingDialog()

        DalvemexApi.getStudyLevels { levels, _ ->
            dialog.dismiss()

            // The picker only opens when levels is not null; the error value is ignored here.
            if (levels != null) {
                StudyLevel.levels = levels.toMutableList()

                showStudyPicker(levels, didSelectLevel, didCancel)
            }
        }
    } else {
        showStudyPicker(StudyLevel.levels, didSelectLevel, didCancel)
    }
}

private fun Context.showStudyPicker(
    levels: List<StudyLevel>,
    didSelectLevel: (level: StudyLevel) -> Unit,
    didCancel: () -> Unit
) {
    val dialog = MaterialDialog(this)
        .title(text = "Kies je opleidingsniveau")
        .listItems(
            items = levels.map { it.name!! },
            waitForPositiveButton = false,
            selection = { materialDialog, index, _ ->
                didSelectLevel(levels[index])
                materialDialog.dismiss()
            }
        )
        .positiveButton(text = "Sluiten")
        .onCancel {
            didCancel()
        }

    dialog.show()
}
