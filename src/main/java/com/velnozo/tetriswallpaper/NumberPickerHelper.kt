/*
 * Shows a dialog with a NumberPicker over a list of numeric labels. When the user confirms, the
 * chosen label is parsed to an Int and passed to the callback.
 */
package com.velnozo.tetriswallpaper

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.NumberPicker

class NumberPickerHelper {
    companion object {
        fun show(context: Context, title: String, items: Array<String>, selectedItem: Int, callback: (Int)-> Unit) {
            val v = LayoutInflater.from(context)
                    .inflate(R.layout.dlg_number, null, false)
            val p = v.findViewById<NumberPicker>(R.id.numberPicker)
            p.displayedValues = items
            p.minValue = 0
            p.maxValue = items.size - 1
            // The picker selects labels by position, so the current value is found by its text:
            // selectedItem 30 selects the index of "30" in items.
            p.value = items.indexOf(selectedItem.toString())
            // Every label must parse as an Int, or confirming throws NumberFormatException.
            AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(v)
                    .setPositiveButton(R.string.confirm, { _, _ ->
                        callback(items[p.value].toInt())
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show()
        }
    }
}
