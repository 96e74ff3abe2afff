@file:JvmName("AppStateKt")

package com.garsanix.dzwebview

import android.net.Uri

fun hostOf(url: String): String =
    Uri.parse(url).host?.removePrefix("www.") ?: url
