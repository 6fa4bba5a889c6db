/*
 * Updates the running media service with the widget's channel name, name and image. Null fields
 * become empty strings, and nothing happens when no service exists.
 */
package com.lanveza.radio_android

import com.lanveza.radio_android.model.DataWidget
import com.lanveza.radio_android.services.MediaService

object UpdateNotificationHandler : (DataWidget) -> Unit {
    override fun invoke(widget: DataWidget) {
        if (MediaService.myService != null) {
            MediaService.myService!!.update(
                widget.ch_name ?: "",
                widget.name ?: "",
                "",
                widget.image ?: ""
            )
        }
    }
}
