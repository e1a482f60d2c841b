// Stand-in for the Ehoo SMS payment SDK (a billing service that can't be had here): the app's dialog maker.
package com.ehoo.app;

import android.app.Dialog;
import android.content.Context;

public interface DialogProxy {
    /** msg is a HashMap with "title", "content" and "btns" (button label to DialogInterface.OnClickListener). */
    Dialog create(Context context, Object msg);
}
