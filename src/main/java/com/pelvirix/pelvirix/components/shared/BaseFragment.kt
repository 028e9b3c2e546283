/*
 * Gives fragments the same recoloring hook as the activities. One receiver listens for both the
 * app-level darkModeDidChange and the activity-level activityDarkModeDidChange, and either action
 * calls setupColorsForView. The hook also runs once in onViewCreated. Subclasses supply the view
 * and colors, since onCreateView returns null and setupColorsForView is empty here.
 */
package com.pelvirix.pelvirix.components.shared

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelvirix.pelvirix.Constants
import com.pelvirix.pelvirix.hideKeyboard

open class BaseFragment : Fragment() {

    var bgView: View? = null

    // BroadcastReceivers
    private val darkModeDidChangeReceiver: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            setupColorsForView()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(darkModeDidChangeReceiver, IntentFilter(Constants.darkModeDidChange))
        // The same receiver object is registered under two filters, so the single
        // unregisterReceiver call in onDestroy removes both registrations.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(darkModeDidChangeReceiver, IntentFilter(Constants.activityDarkModeDidChange))

    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(darkModeDidChangeReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupColorsForView()
    }

    open fun areaTapped() {
        hideKeyboard(this)
        requireActivity().currentFocus?.clearFocus()
    }

    open fun setupColorsForView() {

    }

    companion object {
        @JvmStatic
        fun newInstance(): BaseFragment {
            return BaseFragment()
        }
    }
}
