/*
 * Shows a full-screen settings dialog that fills a form from stored preferences and writes the
 * form back when saved. All reads and writes go through one lazily created AppPreferences. Save,
 * cache-clear and exit actions are passed to the hosting activity through Listener. Save checks
 * the PIN first, and nothing is stored unless the check passes.
 */
package com.alrorix.kitchen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment

class SettingsDialogFragment : DialogFragment() {

    /**
     * Reached by casting the hosting activity with as?, so if the activity does not implement it,
     * every callback is silently skipped.
     */
    interface Listener {
        fun onSettingsSaved()
        fun onClearCacheRequested()
        fun onExitApp()
    }

    /**
     * Lazy because requireContext only works once the fragment is attached, and the first use is
     * in onViewCreated.
     */
    private val prefs by lazy { AppPreferences(requireContext()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run in onCreate, before the dialog is built, for the theme to apply to it.
        setStyle(STYLE_NORMAL, R.style.Theme_KitchenWebView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val etUrl = view.findViewById<EditText>(R.id.editWebUrl)
        val etPin = view.findViewById<EditText>(R.id.editSettingsPin)
        val swCheckWifi = view.findViewById<SwitchCompat>(R.id.switchCheckWifi)
        val swCheckInternet = view.findViewById<SwitchCompat>(R.id.switchCheckInternet)
        val swShowIcons = view.findViewById<SwitchCompat>(R.id.switchShowStatusIcons)
        val swPullToReload = view.findViewById<SwitchCompat>(R.id.switchPullToReload)
        val swLockLandscape = view.findViewById<SwitchCompat>(R.id.switchLockLandscape)
        val btnSave = view.findViewById<Button>(R.id.btnSave)
        val btnClose = view.findViewById<Button>(R.id.btnClose)
        val btnClearCache = view.findViewById<Button>(R.id.btnClearCache)
        val btnExitApp = view.findViewById<Button>(R.id.btnExitApp)

        // The form is refilled from stored values each time the view is created, so unsaved edits
        // are lost when the dialog closes.
        etUrl.setText(prefs.webUrl)
        etPin.setText(prefs.settingsPin)
        swCheckWifi.isChecked = prefs.checkWifiEnabled
        swCheckInternet.isChecked = prefs.checkInternetEnabled
        swShowIcons.isChecked = prefs.showStatusIcons
        swPullToReload.isChecked = prefs.pullToReloadEnabled
        swLockLandscape.isChecked = prefs.lockLandscapeEnabled

        btnClearCache.setOnClickListener {
            (activity as? Listener)?.onClearCacheRequested()
            // This toast shows even when no listener handled the request.
            Toast.makeText(requireContext(), getString(R.string.cache_cleared), Toast.LENGTH_SHORT).show()
        }

        btnSave.setOnClickListener {
            val url = prefs.normalizeUrl(etUrl.text.toString())
            val pin = etPin.text.toString().trim()
            // Only the trimmed length is checked, not whether the characters are digits: " 1234 "
            // is stored as "1234", while "123" shows a message and saves nothing, including the
            // other fields.
            if (pin.length != 4) {
                Toast.makeText(requireContext(), getString(R.string.settings_pin_must_4), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            prefs.webUrl = url
            prefs.settingsPin = pin
            prefs.checkWifiEnabled = swCheckWifi.isChecked
            prefs.checkInternetEnabled = swCheckInternet.isChecked
            prefs.showStatusIcons = swShowIcons.isChecked
            prefs.pullToReloadEnabled = swPullToReload.isChecked
            prefs.lockLandscapeEnabled = swLockLandscape.isChecked
            (activity as? Listener)?.onSettingsSaved()
            Toast.makeText(requireContext(), getString(R.string.settings_saved), Toast.LENGTH_SHORT).show()
            dismiss()
        }

        btnClose.setOnClickListener {
            dismiss()
        }

        btnExitApp.setOnClickListener {
            (activity as? Listener)?.onExitApp()
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart because the dialog window exists by then; this makes it fill the screen
        // with a transparent background.
        dialog?.window?.apply {
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundDrawableResource(android.R.color.transparent)
        }
    }
}
