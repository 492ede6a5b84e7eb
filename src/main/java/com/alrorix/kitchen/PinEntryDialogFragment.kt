/*
 * Shows a PIN field and, on OK, compares the entry with the stored settings PIN. A match tells the
 * host through Listener.onPinCorrect and dismisses the dialog; a miss shows a toast and clears the
 * field. The host is reached by casting activity, so an activity that does not implement Listener
 * gets no callbacks. Since onDismiss runs for every kind of dismissal, onPinDialogClosed also
 * follows onPinCorrect after a correct PIN.
 */
package com.alrorix.kitchen

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.DialogFragment

/**
 * PIN dialog opened by the hidden tap gesture. Only the stored settings PIN gets through to the
 * settings. Host callbacks go through Listener.
 */
class PinEntryDialogFragment : DialogFragment() {

    interface Listener {
        fun onPinCorrect()
        fun onPinDialogClosed()
    }

    /**
     * Lazy, because requireContext() throws until the fragment is attached.
     */
    private val prefs by lazy { AppPreferences(requireContext()) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_pin_entry, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val etPin = view.findViewById<EditText>(R.id.editPin)
        val btnOk = view.findViewById<Button>(R.id.btnPinOk)
        val btnClose = view.findViewById<Button>(R.id.btnPinClose)

        // A wrong or empty PIN is refused and the dialog stays open for another try.
        btnOk.setOnClickListener {
            // The stored PIN is read on every click, so a PIN just saved in settings applies the
            // next time. The comparison is an exact string match, so extra spaces or a partial
            // entry fail.
            if (etPin.text.toString() != prefs.settingsPin) {
                Toast.makeText(requireContext(), getString(R.string.pin_incorrect), Toast.LENGTH_SHORT).show()
                etPin.text.clear()
                return@setOnClickListener
            }
            (activity as? Listener)?.onPinCorrect()
            dismiss()
        }

        btnClose.setOnClickListener {
            dismiss()
        }
    }

    // Every way of closing the dialog ends here, so the host can open it again.
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as? Listener)?.onPinDialogClosed()
    }
}
