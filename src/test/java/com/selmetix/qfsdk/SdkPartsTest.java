/*
 * Tests the SDK's parts apart from QFSDK under Robolectric: the payment-way manager, the SMS
 * confirm dialog, restoring the loading dialog, reading the saved user, and the JSON utility's
 * field annotations. The way manager is a shared instance, so it is disposed after each test to
 * keep merged abilities from leaking into the next one.
 */
package com.selmetix.qfsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selmetix.qfpay.R;
import com.selmetix.qfsdk.payment.way.QFPaymentWayInfo;
import com.selmetix.qfsdk.payment.way.QFPaymentWayManager;
import com.selmetix.qfsdk.utils.Expose;
import com.selmetix.qfsdk.utils.JsonUtils;
import com.selmetix.qfsdk.utils.Unexpose;
import com.selmetix.qfsdk.utils.UserInfoModel;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import dialog.CustomUIProxy;

@RunWith(RobolectricTestRunner.class)
public class SdkPartsTest {

    @After
    public void dispose() {
        // Disposing makes the next getInstance build a fresh manager without merged hall
        // abilities.
        QFPaymentWayManager.dispose();
    }

    private static QFPaymentWayManager ways() {
        return QFPaymentWayManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void configuredWaysAreEnabledAndSmsOnlyAtItsPrices() {
        // Without a list of enabled ways, all six configured ways are disabled and each one has an
        // icon.
        SparseArray<QFPaymentWayInfo> all = ways().getPaymentWayInfos(6);
        assertEquals(6, all.size());
        for (int i = 0; i < all.size(); i++) {
            assertFalse(all.valueAt(i).isEnable());
            assertNotNull(all.valueAt(i).getIcon());
        }

        // " 1" still enables way 1, while "x" and "9" are skipped without error. Way 0 (SMS) stays
        // off at price 5 but is on at 6, and unlisted way 2 stays off.
        SparseArray<QFPaymentWayInfo> at5 = ways().getPaymentWayInfos(new String[]{"0", " 1", "x", "9"}, 5);
        assertFalse(at5.get(0).isEnable());
        assertTrue(at5.get(1).isEnable());
        assertFalse(at5.get(2).isEnable());
        assertTrue(ways().getPaymentWayInfos(new String[]{"0"}, 6).get(0).isEnable());
        assertFalse(ways().getPaymentWayInfos(new String[]{"0"}, 6).get(1).isEnable());
    }

    @Test
    public void hallAbilitiesAddOnlyWhatTheSdkLacks() {
        // Abilities with an empty version are not merged, so id 7 is missing.
        ways().mergePayAbility("{\"version\":\"\",\"payAbilities\":[{\"id\":7,\"name\":\"x\",\"payChannelId\":13}]}");
        assertNull(ways().getPaymentWayInfos(6).get(7));

        // Id 1 exists locally, so it keeps channel 0 and stays disabled. Id 6 is new, so it is
        // added as enabled, non-local, with channel 12 and an icon.
        ways().mergePayAbility("{\"version\":\"1.0\",\"payAbilities\":["
                + "{\"id\":1,\"name\":\"支付宝\",\"payChannelId\":99},{\"id\":6,\"name\":\"大厅币\",\"payChannelId\":12}]}");
        QFPaymentWayInfo alipay = ways().getPaymentWayInfos(6).get(1);
        assertFalse(alipay.isEnable());
        assertEquals(0, alipay.getPayChannelId());
        QFPaymentWayInfo hallCoins = ways().getPaymentWayInfos(6).get(6);
        assertTrue(hallCoins.isEnable());
        assertFalse(hallCoins.isLocalAbility());
        assertEquals(12, hallCoins.getPayChannelId());
        assertNotNull(hallCoins.getIcon());
    }

    @Test
    public void ehooDialogShowsTitleContentAndButtons() {
        Context activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> clicked = new ArrayList<>();
        HashMap<String, DialogInterface.OnClickListener> buttons = new HashMap<>();
        buttons.put("取消", (d, which) -> clicked.add("取消"));
        buttons.put("确定", (d, which) -> clicked.add("确定"));
        HashMap<String, Object> msg = new HashMap<>();
        msg.put("title", "短信支付确认");
        msg.put("content", "确认支付6元？");
        msg.put("btns", buttons);

        // The message map has the shape the SMS SDK passes to its DialogProxy: a title, a content
        // text and a btns map of label to listener.
        Dialog dialog = new CustomUIProxy().create(activity, msg);
        dialog.show();
        assertEquals("短信支付确认", ((TextView) dialog.findViewById(R.id.ehoo_vid_title)).getText().toString());
        assertEquals("确认支付6元？", ((TextView) dialog.findViewById(R.id.ehoo_vid_content)).getText().toString());
        Button negative = dialog.findViewById(R.id.ehoo_vid_button_negative);
        assertEquals("取消", negative.getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ehoo_vid_button_positive).getVisibility());

        // Clicking negative runs only the cancel listener and dismisses the dialog.
        negative.performClick();
        assertEquals(Arrays.asList("取消"), clicked);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loadingDialogIsRestoredInANewProcess() throws Exception {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        FragmentManager fm = screen.get().getFragmentManager();
        LoadingView.make(screen.get(), fm).show(fm);
        // a new process, in which make() has not run
        Field context = LoadingView.class.getDeclaredField("scontext");
        context.setAccessible(true);
        // Setting the static scontext to null by reflection.
        context.set(null, null);

        // Recreating restores the fragment by the tag LOADING_DIALOG, and it must still build its
        // view without the static context.
        Fragment restored = screen.recreate().get().getFragmentManager().findFragmentByTag("LOADING_DIALOG");
        assertNotNull(restored.getView());
    }

    @Test
    public void savedUserIsRead() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The JSON is written to a file named "0" in the files directory, where
        // UserInfoModel.getInstance reads it.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "0"))) {
            out.write("{\"id\":42,\"userName\":\"小明\",\"token\":\"tok\"}".getBytes(StandardCharsets.UTF_8));
        }
        UserInfoModel user = UserInfoModel.getInstance(context);
        assertEquals(42, user.id);
        assertEquals("小明", user.userName);
        assertEquals("tok", user.token);
    }

    public static class Item {
        public int count;
    }

    /**
     * Its fields cover each annotation and value kind: Expose renames id to uid, Unexpose leaves
     * out secret, and nothing stays null.
     */
    public static class Sample {
        @Expose(SerializedName = "uid")
        public long id;
        @Unexpose
        public String secret;
        public String name;
        public String nothing;
        public boolean on;
        public float rate;
        public List<Integer> numbers;
        public ArrayList<Item> items;
        public Item main;
        public SparseIntArray counts;
    }

    @Test
    public void jsonFollowsTheSdkAnnotations() throws Exception {
        Sample sample = new Sample();
        sample.id = 7;
        sample.secret = "s";
        // The string "null" reads back as a null name.
        sample.name = "null";
        sample.on = true;
        sample.rate = 1.5f;
        sample.numbers = Arrays.asList(1, 2);
        sample.items = new ArrayList<>();
        sample.items.add(new Item());
        sample.items.get(0).count = 3;
        // A null list element is written as JSON null and read back as null.
        sample.items.add(null);
        sample.main = new Item();
        sample.main.count = 4;
        sample.counts = new SparseIntArray();
        // A SparseIntArray is written as an object with string keys, so 5 to 6 becomes {"5":6}.
        sample.counts.put(5, 6);

        JSONObject json = new JSONObject(JsonUtils.toJson(sample));
        assertEquals(7, json.getLong("uid"));
        assertFalse(json.has("id"));
        assertFalse(json.has("secret"));
        assertFalse(json.has("nothing"));
        assertEquals(3, json.getJSONArray("items").getJSONObject(0).getInt("count"));
        assertTrue(json.getJSONArray("items").isNull(1));
        assertEquals(6, json.getJSONObject("counts").getInt("5"));

        // secret is still ignored on reading, even when it is present in the JSON.
        json.put("secret", "sent");
        Sample back = JsonUtils.fromJson(json.toString(), Sample.class);
        assertEquals(7, back.id);
        assertNull(back.secret);
        assertNull(back.name);
        assertTrue(back.on);
        assertEquals(1.5f, back.rate, 0);
        assertEquals(Arrays.asList(1, 2), back.numbers);
        assertEquals(3, back.items.get(0).count);
        assertNull(back.items.get(1));
        assertEquals(4, back.main.count);
        assertEquals(6, back.counts.get(5));
        // Input that is not valid JSON gives null, not an exception.
        assertNull(JsonUtils.fromJson("not json", Sample.class));
    }
}
