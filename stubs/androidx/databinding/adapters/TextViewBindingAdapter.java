/*
 * Stand-in for androidx.databinding.adapters.TextViewBindingAdapter of the data-binding adapters
 * (androidx.databinding:databinding-adapters, an AAR not served here). Only setText, which the
 * checked-in binding classes call for android:text expressions.
 */
package androidx.databinding.adapters;

import android.text.TextUtils;
import android.widget.TextView;

public class TextViewBindingAdapter {

    /**
     * Sets the text only when it differs from what the view shows, so a rebind with the same value
     * leaves the view (and an edit cursor in it) alone. Null shows as empty.
     */
    public static void setText(TextView view, CharSequence text) {
        CharSequence newText = (text == null) ? "" : text;
        if (TextUtils.equals(newText, view.getText())) {
            return;
        }
        view.setText(newText);
    }
}
