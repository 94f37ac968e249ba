/*
 * Shows a non-cancelable progress dialog with a message. showProgressDialog reuses a single dialog
 * unless none exists or the context has changed, inflates a fresh layout on each call, and shows
 * it. dismiss clears both fields so the next show builds a new dialog.
 */
package tw.com.selnorel.util

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import tw.com.selnorel.R

object ProgressDialogUtil {

    /**
     * One dialog is reused while calls come from the context it was built with, and released
     * when dismissed.
     */
    private var alertDialog: AlertDialog? = null
    private var dialogContext: Context? = null

    fun showProgressDialog(context: Context, message: String = "") {
        // The dialog is rebuilt when the context differs, because a dialog is bound to the window
        // of the context it was built with.
        if (alertDialog == null || dialogContext != context) {
            alertDialog = AlertDialog.Builder(context, R.style.TransactionDialogTheme).create()
            dialogContext = context
        }

        // A new view is inflated on every call and replaces the previous one through setView, so a
        // repeat call updates the message.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_transaction, null)
        alertDialog?.setView(view)
        // The dialog cannot be closed with back or an outside touch; only dismiss() closes it.
        alertDialog?.setCancelable(false)
        view.findViewById<TextView>(R.id.tvMessage).text = message
        alertDialog?.show()
    }

    fun dismiss() {
        alertDialog?.dismiss()
        alertDialog = null
        dialogContext = null
    }
}
