/*
 * Displays an HTML info page in a WebView. After the view is created it sets the title, starts the
 * activity's progress indicator and requests the info text from the API view model. The callback
 * loads that text into the WebView, and the indicator is hidden once the WebView reports full
 * progress.
 */
package com.lanveza.radio_android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.lanveza.radio_android.R
import com.lanveza.radio_android.extensions.hideProgress
import com.lanveza.radio_android.extensions.observe
import com.lanveza.radio_android.extensions.showProgress
import kotlinx.android.synthetic.main.info_layout.*

class InfoFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.info_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity.setTitle(getString(R.string.info))
        showInfo()
    }

    private fun showInfo(){
        activity.showProgress()

        activity.apiViewModel.getInfo(observe { it: String ->
            webView.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    if (newProgress == 100) {
                        activity.hideProgress()
                    }

                }
            }
            webView.settings.defaultTextEncodingName = "utf-8"
            webView.loadDataWithBaseURL(null, it, "text/html", "utf-8", null)
        })
    }

}
