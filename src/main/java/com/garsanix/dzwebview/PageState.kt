/*
 * Holds the observable state of one loaded page; writing any delegated property triggers
 * recomposition of the Compose code that reads it.
 */
package com.garsanix.dzwebview

import android.view.View
import android.webkit.WebChromeClient
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

@Stable
internal class PageState {
    var isLoading by mutableStateOf(true)
    var title by mutableStateOf("")
    var currentUrl by mutableStateOf<String?>(null)
    var canGoBack by mutableStateOf(false)
    var canGoForward by mutableStateOf(false)
    var errorMessage by mutableStateOf<String?>(null)
    var customView by mutableStateOf<View?>(null)
    /**
     * Plain field, not snapshot state, so assigning it alone triggers no recomposition.
     */
    var customViewCallback: WebChromeClient.CustomViewCallback? = null
}
