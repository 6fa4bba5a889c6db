/*
 * Lists three stream quality choices as plain enum constants with no attached values.
 */
package com.lanveza.radio_android.utils

enum class StreamQuality { ACC, SQ, HQ }
