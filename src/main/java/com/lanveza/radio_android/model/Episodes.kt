/*
 * Declares Episodes as a PodCast subtype that adds no members.
 */
package com.lanveza.radio_android.model

class Episodes: PodCast()
