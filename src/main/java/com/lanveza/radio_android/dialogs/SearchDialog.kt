/*
 * Shows a cancelable Material alert with a fixed title and one positive button that only dismisses
 * it, building a new dialog on each call.
 */
package com.lanveza.radio_android.dialogs

import androidx.appcompat.app.AlertDialog

import com.lanveza.radio_android.MainActivity

class SearchDialog(private val activity: MainActivity) {

    fun show() = AlertDialog.Builder(
            activity,
            android.R.style.Theme_Material_Dialog_Alert
    ).setTitle("У розробці")
            .setPositiveButton(android.R.string.yes) { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(true)
            .create()
            .show()

}
