@file:JvmName("ScheduleRecyclerAdapterKt")

package com.lanveza.radio_android.adapters

/**
 * View type constants; each must differ from the entry row type 1020.
 */
const val VIEW_TYPE_HEADER = 10212

const val VIEW_TYPE_PROGRESS = 1023
