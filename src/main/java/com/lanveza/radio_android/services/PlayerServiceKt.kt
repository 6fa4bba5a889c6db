@file:JvmName("PlayerServiceKt")

package com.lanveza.radio_android.services
