@file:JvmName("SearchProgramsAdapterKt")

package com.lanveza.radio_android.adapters

/**
 * View type for item rows, shared by the search adapters in this package.
 */
const val VIEW_TYPE_CONTENT = 1020
