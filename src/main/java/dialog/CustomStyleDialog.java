/*
 * A themed dialog that inflates a fixed layout with a title, a message and up to two buttons. Both
 * buttons start hidden; setButton attaches a click handler, sets the label and shows the button,
 * and each click notifies the listener and then dismisses the dialog.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selmetix.qfpay.R;

public class CustomStyleDialog extends Dialog implements CustomDialogInterface {
    private static final String TAG = "CustomStyleDialog";

    private TextView title;

    private TextView content;

    private Button ok;

    private Button cancel;

    public CustomStyleDialog(Context context) {
        super(context, R.style.ehoo_dialog);
        init();
    }

    /**
     * Must run before any setter, since the setters use the views looked up here.
     */
    public void init() {
        this.setContentView(R.layout.ehoo_custom_style_dialog);
        title = (TextView) findViewById(R.id.ehoo_vid_title);
        content = (TextView) findViewById(R.id.ehoo_vid_content);
        ok = (Button) findViewById(R.id.ehoo_vid_button_positive);
        cancel = (Button) findViewById(R.id.ehoo_vid_button_negative);
        ok.setVisibility(View.GONE);
        cancel.setVisibility(View.GONE);
    }

    /**
     * Writes to the layout's own title view rather than the window title.
     */
    @Override
    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    @Override
    public void setContent(CharSequence text) {
        content.setText(text);
    }

    @Override
    public void setButton(int which, CharSequence text,
            final DialogInterface.OnClickListener listener) {
        Button button = null;
        // Only the positive and negative constants select a button; any other value leaves button
        // null and the call does nothing.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                button = ok;
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                button = cancel;
                break;
        }

        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (listener != null) {
                        // The listener receives null instead of a DialogInterface and 0 as the
                        // which value, so it cannot tell from its arguments which button was
                        // pressed.
                        listener.onClick(null, 0);
                    }
                    CustomStyleDialog.this.dismiss();
                }
            });
            button.setText(text);
            button.setVisibility(View.VISIBLE);
        }
    }
}
