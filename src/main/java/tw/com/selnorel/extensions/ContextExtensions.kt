package tw.com.selnorel.extensions

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * Shows an AlertDialog with the title (when given), the message and one OK button that runs
 * onClick.
 */
fun Context.showMessage(message: String, title: String? = null, onClick: () -> Unit) {
    val builder = AlertDialog.Builder(this)
    title?.let { builder.setTitle(it) }
    builder.setMessage(message)
        .setPositiveButton("OK") { _, _ -> onClick() }
        .show()
}
