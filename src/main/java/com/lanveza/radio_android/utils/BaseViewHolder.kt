/*
 * Open RecyclerView view holder base that only hands its item view to the superclass.
 */
package com.lanveza.radio_android.utils

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
