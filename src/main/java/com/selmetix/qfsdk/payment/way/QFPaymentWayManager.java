/*
 * Keeps one process-wide table of payment ways keyed by id. The table is built from an XML raw
 * resource when the single instance is created, then adjusted with the server's ability list given
 * as JSON. Callers read shallow copies through getPaymentWayInfos, which can enable only listed
 * ids and apply a price check to id 0. add, remove and update change the shared table directly.
 * dispose recycles entry icons and drops the instance, so the next getInstance parses the resource
 * again.
 */
package com.selmetix.qfsdk.payment.way;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.SparseArray;

import com.selmetix.qfsdk.QFSDK;
import com.selmetix.qfsdk.common.Logger;
import com.selmetix.qfsdk.utils.JsonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class QFPaymentWayManager {

    /**
     * One entry of the ability list that mergePayAbility reads from JSON.
     */
    public static class PayAbility{
        public int id;
        public String name;
        public int payChannelId;
    }

    /**
     * Top level of that JSON. mergePayAbility stops without changes when version is null or empty,
     * or when payAbilities is null.
     */
    public static class PayAbilities {

        public PayAbilities() {
            this.version = "1.0";
            this.payAbilities = new ArrayList<PayAbility>();
        }

        public String version ;
        public ArrayList<PayAbility> payAbilities;
    }

    private static final String TAG = QFSDK.class.getSimpleName();

    private static QFPaymentWayManager instance;

    /**
     * The first call creates the instance with that call's context, which also loads the table.
     * Later calls return the same instance and ignore their argument.
     */
    public static QFPaymentWayManager getInstance(Context context) {
        if (null == instance) {
            instance = new QFPaymentWayManager(context);
        }

        return instance;
    }

    public static void dispose() {
        if (null != instance) {
            instance.removeAll();
            instance = null;
        }
    }


    /**
     * Resource ids and server ability ids share this one key space, so a server id matching a
     * loaded id updates that entry instead of adding one.
     */
    private SparseArray<QFPaymentWayInfo> mPaymentWayInfos;
    private Context mContext;

    private QFPaymentWayManager(Context context) {
        this.mContext = context;
        this.mPaymentWayInfos = new SparseArray<QFPaymentWayInfo>();
        // Needs mContext assigned first; with a null context the table stays empty.
        this.load();
    }


    //合并大厂的支付能力到本地的支付能力
    //对于远端独有的支付能力，新建该支付能力，并按默认值赋值。用于关联渠道号等信息。
    public void mergePayAbility(String payAbilityJson){
        final PayAbilities pas = JsonUtils.fromJson(payAbilityJson, PayAbilities.class);
        if(pas.version == null ||pas.version.isEmpty()){
            return;
        }
        Log.i(TAG, "协商支付能力，版本号为" + pas.version);
        if(pas.payAbilities == null){
            return;
        }

        for(PayAbility ability : pas.payAbilities){

            Log.i(TAG, "大厂支付能力，id=" + ability.id + ", name=" + ability.name );

            // Known id: a non-local entry is enabled and takes the server's channel id. A local
            // entry is left alone here; getPaymentWayInfos enables its copy when a caller lists
            // it.
            if(mPaymentWayInfos.indexOfKey(ability.id) >= 0){
                final QFPaymentWayInfo info = mPaymentWayInfos.get(ability.id);

                if(!info.isLocalAbility()){
                    info.setEnable(true);
                    info.setPayChannelId(ability.payChannelId);
                }
                continue;
            }

            //service has a payway, but sdk not.
            mPaymentWayInfos.put(ability.id, makeDefaultPaymentWayByAbility(ability));
        }
    }

    /**
     * Built entries are enabled and non-local, with fixed colors and the qf_ic_wx icons. Each call
     * decodes its own bitmaps.
     */
    private QFPaymentWayInfo makeDefaultPaymentWayByAbility(PayAbility ability){
        final QFPaymentWayInfo ret = new QFPaymentWayInfo();
        ret.setId(ability.id);
        ret.setName(ability.name);
        ret.setColor("#00c78f");
        ret.setDisableColor("#C4C4C4");
        ret.setEnable(true);
        ret.setIsLocalAbility(false);
        ret.setDisableBackground(getBitmapByResourceName(mContext, "qf_button_grey"));
        ret.setIcon(getBitmapByResourceName(mContext, "qf_ic_wx"));
        ret.setDisableIcon(getBitmapByResourceName(mContext, "qf_ic_wx_no"));
        ret.setPayChannelId(ability.payChannelId);
        return ret;
    }



    /**
     * Copies only the array; the entries are the manager's own objects, so changing one changes
     * the table.
     */
    public SparseArray<QFPaymentWayInfo> getPaymentWayInfos(int coinPrice) {
        return this.mPaymentWayInfos.clone();
    }

    /**
     * Example: ways {" 0 ", "3"} at price 6. " 0 " trims to 0, and its copy is enabled because 6
     * is an SMS price. The copy for 3 is enabled if entry 3 is local, or else keeps the state
     * merged from the server. Unlisted ids keep the table's own objects and states.
     */
    public SparseArray<QFPaymentWayInfo> getPaymentWayInfos(String[] availablePaymentWays, int coinPrice) {

        // With no list, every entry keeps its stored state and id 0 gets no price check.
        if (null == availablePaymentWays || availablePaymentWays.length == 0) {
            return this.getPaymentWayInfos(coinPrice);
        }

        final SparseArray<QFPaymentWayInfo> ret = this.mPaymentWayInfos.clone();
        for (String way : availablePaymentWays) {
            // A non-number, a null element, or an id missing from the table (get returns null, so
            // clone fails) skips only that element.
            try {
                int wayId = Integer.parseInt(way.trim());
                // A copy is enabled, so the manager's own entry stays as it was for later queries.
                QFPaymentWayInfo paymentWay = ret.get(wayId).clone();
                ret.put(wayId, paymentWay);
                // id 0 is the SMS payment way, usable only for certain prices
                if (0 == wayId) {
                    paymentWay.setEnable(this.isAvailableSMSPayWay(coinPrice));
                } else if(paymentWay.isLocalAbility()){
                    //只有本地也知道的，才用服务器的enable
                    paymentWay.setEnable(true);
                }
            } catch (Exception e) {

            }
        }

        return ret;
    }

    /**
     * isAvailableSMSPayWay compares indexes 0 to 4 one by one, so a new price also needs a new
     * comparison. For example, 6 gives true and 5 gives false.
     */
    private static int[] AVAILABLE_SMS_PRICE = {2, 4, 6, 8, 10};

    private boolean isAvailableSMSPayWay(int coinPrice) {
        return (coinPrice == AVAILABLE_SMS_PRICE[0] ||
                coinPrice == AVAILABLE_SMS_PRICE[1] ||
                coinPrice == AVAILABLE_SMS_PRICE[2] ||
                coinPrice == AVAILABLE_SMS_PRICE[3] ||
                coinPrice == AVAILABLE_SMS_PRICE[4]
        );

    }

    public void add(int id, QFPaymentWayInfo paymentWayInfo) {
        this.mPaymentWayInfos.put(id, paymentWayInfo);
    }

    /**
     * SparseArray.remove does nothing for an id that is not present.
     */
    public void remove(int id) {
        this.mPaymentWayInfos.remove(id);
    }

    /**
     * Identical to add: put replaces any entry with that id, and the replaced entry's icon is not
     * recycled.
     */
    public void update(int id, QFPaymentWayInfo paymentWayInfo) {
        this.mPaymentWayInfos.put(id, paymentWayInfo);
    }

    /**
     * Recycles each entry's main icon when present and not yet recycled, then clears the table.
     * Disabled icons and backgrounds are not recycled.
     */
    public void removeAll() {
        int pwcount = this.mPaymentWayInfos.size();
        SparseArray<QFPaymentWayInfo> pws = this.mPaymentWayInfos;
        for (int i = 0; i < pwcount; ++i) {
            QFPaymentWayInfo pw = pws.valueAt(i);
            Bitmap bmp = pw.getIcon();
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
        // Clearing only after the loop keeps the valueAt indexes valid while iterating.
        pws.clear();
    }

    /**
     * Each payment-way start tag, at any depth, becomes an entry read from its attributes; other
     * tags are ignored. A later tag with the same id replaces the earlier entry. A missing islocal
     * parses as false.
     */
    private void load() {
        if (null == this.mContext) {
            return;
        }

        InputStream io = null;

        try {
            Resources res = this.mContext.getResources();
            // The raw resource is looked up by name in the app package. If it is missing, the
            // exception is caught and the table stays empty.
            io = this.mContext.getResources().openRawResource(res.getIdentifier("qf_payment_ways", "raw", this.mContext.getPackageName()));

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(io, "utf-8");

            // nextTag skips leading whitespace up to the first tag, and fails if something else
            // comes first.
            int eventType = xpp.nextTag();

            SparseArray<QFPaymentWayInfo> pws = this.mPaymentWayInfos;
            while (XmlPullParser.END_DOCUMENT != eventType) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tag = xpp.getName();
                        if ("payment-way".equals(tag)) {
                            QFPaymentWayInfo paymentWayInfo = new QFPaymentWayInfo();
                            paymentWayInfo.setId(Integer.parseInt(xpp.getAttributeValue("", "id")));
                            paymentWayInfo.setName(xpp.getAttributeValue("", "name"));
                            paymentWayInfo.setSummary(xpp.getAttributeValue("", "summary"));
                            paymentWayInfo.setColor(xpp.getAttributeValue("", "color"));
                            paymentWayInfo.setDisableColor(xpp.getAttributeValue("", "discolor"));
                            paymentWayInfo.setDisableBackground(this.getBitmapByResourceName(this.mContext, xpp.getAttributeValue("", "disbackground")));
                            paymentWayInfo.setIcon(this.getBitmapByResourceName(this.mContext, xpp.getAttributeValue("", "icon")));
                            paymentWayInfo.setDisableIcon(this.getBitmapByResourceName(this.mContext, xpp.getAttributeValue("", "disicon")));
                            paymentWayInfo.setIsLocalAbility(Boolean.parseBoolean(xpp.getAttributeValue("", "islocal")));

                            pws.put(paymentWayInfo.getId(), paymentWayInfo);
                        }
                        break;
                    default:
                        break;
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            // Any error, such as a missing id attribute, ends parsing here, but entries already
            // put stay in the table.
            Logger.e("Parse payment_way.xml failed!", e);
        } finally {
            if (null != io) {
                try {
                    io.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Resolves the drawable by name in the application's package and decodes it.
     */
    private Bitmap getBitmapByResourceName(Context context, String resourceName) {
        int resId = context.getResources().getIdentifier(resourceName, "drawable", context.getApplicationInfo().packageName);
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }
}
