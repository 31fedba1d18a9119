/*
 * Focuses an edit field and puts the caret after its last character; a null text leaves the
 * selection untouched.
 */
package sim.hidevpn.utils;

import android.text.Editable;
import android.widget.EditText;

public final class EditTextHelper {

    public static void moveCursorToEnd(EditText editText) {
        editText.requestFocus();
        Editable text = editText.getText();
        if (text != null) {
            editText.setSelection(text.length());
        }
    }
}
