/*
 * Declares the title, content and button setters a custom dialog exposes to CustomUIProxy.
 */
package dialog;

import android.content.DialogInterface;

public interface CustomDialogInterface {
    void setTitle(CharSequence text);

    void setContent(CharSequence text);

    void setButton(int which, CharSequence text, DialogInterface.OnClickListener listener);
}
