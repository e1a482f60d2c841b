/*
 * Builds a CustomStyleDialog from a property map passed as the message, to meet the DialogProxy
 * contract. The map supplies title and content text under their keys and a label-to-listener map
 * under btns.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ehoo.app.DialogProxy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 自定义弹窗
 */
public class CustomUIProxy implements DialogProxy {
    private static final String TAG = "CustomUIProxy";

    @Override
    public Dialog create(Context context, Object msg) {
        // 属性表格
        HashMap<String, Object> data = (HashMap<String, Object>) msg;
        // 是否进度条
        boolean isProgressDia = false;
        Object obj = data.get("isProgressDialog");
        if (obj instanceof Boolean) {
            isProgressDia = (Boolean) obj;
        }
        // 创建弹窗
        CustomDialogInterface dialog = new CustomStyleDialog(context);
        // 设置弹窗内容
        if (data.containsKey("title")) {
            dialog.setTitle(data.get("title").toString());
        }
        if (data.containsKey("content")) {
            dialog.setContent(data.get("content").toString());
        }
        if (data.containsKey("btns")) {
            // 设置弹窗按钮
            int[] btnValues = new int[]{DialogInterface.BUTTON_NEGATIVE,
                    DialogInterface.BUTTON_POSITIVE};
            // 按钮文字包含“取消”的作为取消按钮，其余作为确定按钮
            @SuppressWarnings("unchecked")
            HashMap<String, DialogInterface.OnClickListener> btnlist =
                    (HashMap<String, DialogInterface.OnClickListener>) data.get("btns");
            Iterator<Map.Entry<String, DialogInterface.OnClickListener>> iterator =
                    btnlist.entrySet().iterator();
            int i = 0;
            while (iterator.hasNext() && i < btnValues.length) {
                Map.Entry<String, DialogInterface.OnClickListener> entry = iterator.next();
                // Labels containing 取消 go to the cancel button and all others to the confirm
                // button, e.g. {取消→a, 确定→b} puts a on cancel and b on confirm. If two labels land
                // on the same button, the one that comes later in the map's iteration order
                // replaces the earlier one.
                if (entry.getKey().contains("取消")) {
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, entry.getKey(),
                            entry.getValue());
                } else {
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, entry.getKey(),
                            entry.getValue());
                }
            }
        }
        return (Dialog) dialog;
    }
}
