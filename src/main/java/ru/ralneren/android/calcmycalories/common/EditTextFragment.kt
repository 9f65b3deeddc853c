/*
 * Shows a dialog with one text field configured from arguments packed by newInstance, and reports
 * OK or Cancel through the optional onOk and onCancel callbacks. Callers read the entered text
 * from editText themselves. onCreateDialog inflates the layout, applies the hint, the multiline
 * input type and the initial text, and forces the soft keyboard open. onPause hides the keyboard
 * again and asks an EatingFragment at the front of the fragment list to hide its own. The
 * callbacks are plain properties set after newInstance and are not part of the arguments.
 */
package ru.ralneren.android.calcmycalories.common

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import ru.ralneren.android.calcmycalories.R
import ru.ralneren.android.calcmycalories.eating.EatingFragment

class EditTextFragment : DialogFragment() {

    /**
     * Assigned in onCreateDialog; reading it earlier throws, and onPause depends on the dialog
     * having been built.
     */
    lateinit var editText: EditText
    var onOk: (() -> Unit)? = null
    var onCancel: (() -> Unit)? = null

    override fun onPause() {
        hideKeyboard(editText)
        super.onPause()
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val title = arguments?.getString(EXTRA_TITLE)
        val hint = arguments?.getString(EXTRA_HINT)
        val text = arguments?.getString(EXTRA_TEXT)
        // Missing arguments give a single-line field.
        val isMultiline = arguments?.getBoolean(EXTRA_MULTILINE) ?: false

        val layout = activity!!.layoutInflater.inflate(R.layout.dialog_edit_text, null)
        editText = layout.findViewById(R.id.editText)

        editText.hint = hint
        // Multiline mode asks for at least three lines, sentence capitalisation and no
        // suggestions; otherwise the layout's own input type is kept.
        if (isMultiline) {
            editText.minLines = 3
            editText.inputType = (InputType.TYPE_CLASS_TEXT
                    or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
        }
        // A null text leaves the field empty, so the hint shows.
        if (text != null)
            editText.append(text)


        // Both buttons close the dialog; a null callback means the button only closes it.
        val dialog = AlertDialog.Builder(context!!)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    onOk?.invoke()
                }
                .setNegativeButton(android.R.string.cancel) { _, _ ->
                    onCancel?.invoke()
                }
                .create()

        // Forces the keyboard up when the dialog's window takes focus, so typing can start at
        // once.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        return dialog
    }

    private fun hideKeyboard(view: View) {
        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE)
                as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)

        view.clearFocus()

        val fragments = activity!!.supportFragmentManager.fragments
        // Only the first fragment in the manager's list is checked; an EatingFragment at any other
        // position is left alone.
        if (fragments.isNotEmpty() && fragments[0] is EatingFragment)
            (fragments[0] as EatingFragment).hideKeyboard()
    }

    companion object {

        private const val EXTRA_TITLE = "title"
        private const val EXTRA_HINT = "hint"
        private const val EXTRA_TEXT = "text"
        private const val EXTRA_MULTILINE = "multiline"

        /**
         * Every parameter is optional; null strings go into the bundle as null and are read back
         * as null.
         */
        fun newInstance(title: String? = null, hint: String? = null, text: String? = null,
                        isMultiline: Boolean = false): EditTextFragment {
            val fragment = EditTextFragment()
            val args = Bundle()
            args.putString(EXTRA_TITLE, title)
            args.putString(EXTRA_HINT, hint)
            args.putString(EXTRA_TEXT, text)
            args.putBoolean(EXTRA_MULTILINE, isMultiline)
            fragment.arguments = args

            return fragment
        }
    }

}
