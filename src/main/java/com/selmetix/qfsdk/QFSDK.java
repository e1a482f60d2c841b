/*
 * Static entry point that runs one game transaction at a time: a purchase, a coin exchange or an
 * account-info query. init stores the app credentials and launch extras, binds the hall's IPC
 * service, loads config, registers the cashier-result receiver and starts the pay library, and it
 * must run before the other calls. Each public call records its request and callback in shared
 * static fields, checks init and user state, then proceeds, or waits for onServiceConnected to
 * rerun it once the service connects. Every outcome goes through finishTransaction or
 * failTransaction, which call the typed callback and clear the pending fields; dispose unbinds and
 * resets.
 */
package com.selmetix.qfsdk;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.selmetix.chesshall.ipc.IChessHallService;
import com.selmetix.qfsdk.common.Logger;
import com.selmetix.qfsdk.common.OperatorTypes;
import com.selmetix.qfsdk.common.PaymentChannels;
import com.selmetix.qfsdk.common.QFStatusCode;
import com.selmetix.qfsdk.common.UserChannels;
import com.selmetix.qfsdk.network.QFNetwork;
import com.selmetix.qfsdk.payment.QFPaymentListener;
import com.selmetix.qfsdk.payment.QFPaymentOrder;
import com.selmetix.qfsdk.payment.channel.QFPaymentChannel;
import com.selmetix.qfsdk.payment.channel.QFPaymentChannelFactory;
import com.selmetix.qfsdk.payment.way.QFPaymentWayManager;
import com.selmetix.qfsdk.transaction.QFExchange;
import com.selmetix.qfsdk.transaction.QFExchangeCallback;
import com.selmetix.qfsdk.transaction.QFExchangeResult;
import com.selmetix.qfsdk.transaction.QFGetAccountInfoCallback;
import com.selmetix.qfsdk.transaction.QFGetAccountInfoRequest;
import com.selmetix.qfsdk.transaction.QFGetAccountInfoResult;
import com.selmetix.qfsdk.transaction.QFPay;
import com.selmetix.qfsdk.transaction.QFPayCallback;
import com.selmetix.qfsdk.transaction.QFPayResult;
import com.selmetix.qfsdk.transaction.QFTransactionCallback;
import com.selmetix.qfsdk.transaction.QFTransactionRequest;
import com.selmetix.qfsdk.transaction.QFTransactionResult;
import com.selmetix.qfsdk.utils.AppUtils;
import com.selmetix.qfsdk.utils.JsonUtils;
import com.ehoo.app.OnInitListener;
import com.ehoo.app.PaySDK;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * All state is static and every public entry point is synchronized on the class, so the
 * pending-transaction fields act as a process-wide single slot shared by the paths that start,
 * resume and complete a transaction.
 */
public final class QFSDK {

    private static final String TAG = QFSDK.class.getSimpleName();
    /**
     * Sent to the cashier screen, the exchange server and the account server, and stored on each
     * payment order as its sdkVersion.
     */
    private static final String VERSION = "2.0.0"; // SDK版本号

    /**
     * Broadcast action that init registers sResultReceiver for; the receiver also rechecks it
     * before handling an intent.
     */
    private static final String ACTION_CASHIER_RESULT = "com.selmetix.cashier.CASHIER_RESULT";
    /**
     * Action and package together form the explicit intent that bindChessHallService uses to reach
     * the hall service.
     */
    private static final String ACTION_CHESSHALL_SERVICE = "com.selmetix.chesshall.ipc.ChessHallService";
    private static final String CHESSHALL_PACKAGE = "com.selmetix.chesshall";

    /**
     * Private and empty, so the class is only used through its static members.
     */
    private QFSDK() {

    }

    /** 获取上下文 */
    public synchronized static Activity getContext() {
        // Returns null until init succeeds and again after dispose.
        return sContext;
    }

    /** 初始化 */
    private static void initPaySDK() {
        // Merchant, app and fee-type settings are pushed into the pay library before init, because
        // init reads them.
        PaySDK.setMerID("YOUR_MER_ID"); // 商户id
        PaySDK.setOpenAppID("YOUR_OPEN_APP_ID"); //应用编号
        PaySDK.setFeetype("0"); // 计费类型
        PaySDK.init(sContext, new OnInitListener() {
                    @Override
                    public void onInitResult(String code) {
                        // Only the code "0000" counts as success and does nothing further; any
                        // other code, including an empty one, shows a red toast with the code
                        // appended.
                        if(code.equals("0000")) {   //初始化成功
                        } else {
                            Toast.makeText(sContext,Html.fromHtml("传入数据错误，" + "<font color=red>PaySDK初始化失败！</font> code = "+ code)
                                    , Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /** 初始化 */
    public synchronized static void init(final Activity context, final Intent data, final String appId,
                                         final String appKey, final boolean isPortrait) {
        // A null context stops init before any state is touched, so sInitialized stays as it was.
        if (context == null) {
            dumpErrorMessage("初始化QFSDK，context不能为null！");
            return;
        }

        // Stored first because bindChessHallService, parseConfigFile and initPaySDK all read
        // sContext.
        sContext = context;
        sAppId = appId;
        sAppKey = appKey;
        // Passed to the cashier screen as "isportrait".
        sIsPortrait = isPortrait;

        // 配置项
        sConfigs = new HashMap<>();

        // 读取启动参数
        if (data != null) {
            // Each key is read only when present, so an absent key leaves the earlier value, such
            // as a user from a previous init, in place.
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("userid")) {
                    sUserid = bundle.getString("userid");
                }
                if (bundle.containsKey("userName")) {
                    sUsername = bundle.getString("userName");
                }
                if (bundle.containsKey("token")) {
                    sToken = bundle.getString("token");
                }
                // The launch key is spelled "avaterNo", so callers must send it with that
                // spelling.
                if (bundle.containsKey("avaterNo")) {
                    sAvatarNo = bundle.getString("avaterNo");
                }
                if (bundle.containsKey("userChannelId")) {
                    // The default only applies if the stored value is not an int; a missing key is
                    // already skipped by the containsKey check.
                    sUserChannelId = bundle.getInt("userChannelId", UserChannels.DEFAULT);
                }
                if (bundle.containsKey("hallVersion")) {
                    sHallVersion = bundle.getString("hallVersion");
                }
                if (bundle.containsKey("payAbility")) {
                    // The ability string is handed to the payment-way manager to merge; its format
                    // is decided there.
                    String ability = bundle.getString("payAbility");
                    QFPaymentWayManager.getInstance(sContext).mergePayAbility(ability);
                }
            }
        }

        // 绑定服务
        bindChessHallService();

        // Runs after the map above is created, since parsing puts entries into sConfigs.
        parseConfigFile();

        // 注册结果广播接收器
        context.registerReceiver(sResultReceiver, new IntentFilter(ACTION_CASHIER_RESULT));

        // Set before initPaySDK, so transactions pass checkSDKInitState even if the pay library
        // later reports an init failure.
        sInitialized = true;
        initPaySDK();
    }

    /** 解析SDK配置文件 */
    private synchronized static void parseConfigFile() {
        // Only reachable through init, which has already set sContext, so this guards any later
        // caller.
        if (sContext == null) {
            Log.e(TAG, "解析配置文件，context不能为null！");
            return;
        }

        // The asset is optional; try-with-resources closes the stream on every path, including
        // parse errors.
        try (InputStream is = sContext.getAssets().open("qf_cashier_config.xml")) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(is, "utf-8");

            // nextTag skips leading whitespace to the first tag and throws if it meets other text,
            // which lands in the general catch below.
            int type = parser.nextTag();
            String name;
            while (XmlPullParser.END_DOCUMENT != type) {
                name = parser.getName();
                switch (type) {
                    case XmlPullParser.START_TAG: {
                        // Only elements named config are kept, as name to value pairs; a repeated
                        // name overwrites the earlier entry because the map keeps the last put.
                        if ("config".equals(name)) {
                            sConfigs.put(parser.getAttributeValue(null, "name"),
                                    parser.getAttributeValue(null, "value"));
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Advances one event at a time, so nested and closing tags are simply passed over
                // by the default branch.
                type = parser.next();
            }
        } catch (FileNotFoundException e) {
            // A missing file is normal and leaves sConfigs empty; an error partway through keeps
            // the entries read before it.
            Log.i(TAG, "没有配置qf_cashier_config.xml");
        } catch (Exception e) {
            Log.e(TAG, "解析配置文件qf_cashier_config出现错误！", e);
        }
    }

    /** 绑定大厅服务 */
    private synchronized static void bindChessHallService() {
        // Skips binding when a service is already connected; the binder arrives later,
        // asynchronously, in sConnection.onServiceConnected.
        if (sService == null) {
            Intent intent = new Intent(ACTION_CHESSHALL_SERVICE);
            // The package makes the intent explicit, as bindService requires for service intents
            // on recent Android versions.
            intent.setPackage(CHESSHALL_PACKAGE);
            sContext.bindService(intent, sConnection, Context.BIND_AUTO_CREATE);
        } else {
            Log.w(TAG, "大厅服务已经绑定！");
        }
    }

    /** 销毁 */
    public synchronized static void dispose() {
        // Unregister and unbind sit in separate try blocks so an exception from one, such as a
        // receiver that was never registered, does not stop the other.
        if (sContext != null) {
            try {
                sContext.unregisterReceiver(sResultReceiver);
            } catch (Exception e) {
            }
            try {
                sContext.unbindService(sConnection);
            } catch (Exception e) {
            }
            sContext = null;
        }
        // Clearing the pending slot lets a later init start fresh; user fields, app keys and
        // sConfigs are kept until the next init replaces them.
        sRunningReq = null;
        sRunningCallback = null;
        sRunningTradeId = null;
        sService = null;
        sInitialized = false;
    }

    /** 执行购买请求 */
    public synchronized static void pay(final QFPay request, final QFPayCallback callback) {
        // Each early return here leaves the pending slot untouched, so the caller gets a toast and
        // log but no callback.
        if (sContext == null) {
            dumpErrorMessage("执行支付，context不能为null！");
            return;
        }

        if (request == null || callback == null) {
            dumpErrorMessage("执行支付，request和callback不能为null！");
            return;
        }

        // Only one transaction may be pending; a second call made while one is open is rejected
        // without calling its callback.
        if (sRunningReq != null || sRunningCallback != null) {
            dumpErrorMessage("有交易正在执行！");
            return;
        }

        // The slot is filled before the checks below, so a failing check can report through
        // failTransaction to this callback, and a check that only waits for the service leaves the
        // request for onServiceConnected to resume.
        sRunningReq = request;
        sRunningCallback = callback;
        // A fresh id per purchase; sResultReceiver accepts a cashier result only when its tradeid
        // equals this value.
        sRunningTradeId = UUID.randomUUID().toString();

        if (!checkSDKInitState() || !checkUserState())
            return;



        // Quick pay is used only when the request asks for it and the price passes isEnable; for
        // example, price 6 goes through the SMS path and price 5 goes to the cashier screen.
        if (((QFPay)sRunningReq).isQuickPay && isEnable(((QFPay)sRunningReq).price)) {
            // Without a ready SIM the purchase ends at once with ERROR_SMS_BAD_SIM, carrying the
            // product, price and game order but no order id.
            if (!AppUtils.getIsSIMReady(sContext)) {
                Toast.makeText(sContext, "无法识别SIM卡", Toast.LENGTH_SHORT).show();

                QFPayResult result = new QFPayResult();
                result.userId = sUserid;
                result.orderId = null;
                result.productId = ((QFPay)sRunningReq).productId;
                result.price = ((QFPay)sRunningReq).price;
                result.gameOrder = ((QFPay)sRunningReq).gameOrder;
                result.statusCode = QFStatusCode.ERROR_SMS_BAD_SIM;
                finishTransaction(result);

            } else {
                try {
                    // Builds an order and sends it through the operator's SMS channel; the result
                    // comes back through the listener in pay(QFPaymentOrder).
                    payByQSMS();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        } else {
            try {
                ((QFPay) sRunningReq).isQuickPay = false;
                onPay();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /** 执行购买请求 */
    private synchronized static void onPay() throws RemoteException {
        // Opens the cashier activity with everything it needs, since it cannot reach these static
        // fields through the intent.
        Intent intent = new Intent(sContext, QFCashier.class);
        intent.putExtra("tradeid", sRunningTradeId);
        // The request goes as JSON text so the cashier can rebuild it without the request type
        // being Parcelable.
        intent.putExtra("request", JsonUtils.toJson(sRunningReq));
        intent.putExtra("sdkversion", VERSION);
        intent.putExtra("hallversion", sHallVersion);
        intent.putExtra("userchannelid", sUserChannelId);
        intent.putExtra("appid", sAppId);
        intent.putExtra("appkey", sAppKey);
        // The user fields are refreshed from the hall service right before sending, so a user
        // switch in the hall since init is picked up.
        sUserid = sService.getUserId();
        sUsername = sService.getUserName();
        sToken = sService.getAccessToken();
        intent.putExtra("userId", sUserid);
        intent.putExtra("userName", sUsername);
        intent.putExtra("token", sToken);
        intent.putExtra("isportrait", sIsPortrait);
        // The config map is sent as a Serializable extra.
        intent.putExtra("config", sConfigs);
        sContext.startActivity(intent);
    }

    /** 执行兑换请求 */
    public synchronized static void exchange(final QFExchange request, final QFExchangeCallback callback) {
        if (sContext == null) {
            dumpErrorMessage("执行兑换，context不能为null！");
            return;
        }

        if (request == null || callback == null) {
            dumpErrorMessage("执行兑换，request和callback不能为null！");
            return;
        }

        // Same single-slot rule as pay; exchange sets no trade id, since its result comes back
        // over HTTP rather than by broadcast.
        if (sRunningReq != null || sRunningCallback != null) {
            dumpErrorMessage("有交易正在执行！");
            return;
        }

        sRunningReq = request;
        sRunningCallback = callback;

        if (!checkSDKInitState() || !checkUserState())
            return;
        // Runs only when the service is already connected; otherwise onServiceConnected calls
        // onExchange later.
        onExchange();
    }

    /** 执行兑换请求 */
    private synchronized static void onExchange() {
    	QFExchange req = (QFExchange)sRunningReq;
        // An empty product id or a zero coin amount fails at once with ERROR_INVALID_PRARMETERS,
        // before any network call.
        if (req.productId.isEmpty() || req.requiredCoins == 0) {
            failTransaction(QFStatusCode.ERROR_INVALID_PRARMETERS);
            return;
        }
        int productId = 0, requiredCoins = 0;
        String gameorder = null;
        
        try {
        	// The product id must be a decimal integer string: "15" becomes 15, while "15a" throws
        	// and the transaction fails with ERROR_INVALID_PRARMETERS.
        	productId = Integer.parseInt(req.productId);
        	requiredCoins = req.requiredCoins;
        	gameorder = req.gameOrder;
        } catch (Exception e) {
            dumpErrorMessage(e, "当执行兑换时，传入了无效参数！");
            failTransaction(QFStatusCode.ERROR_INVALID_PRARMETERS);
            return;
        }

        // The request body combines app keys, the user fields freshly read from the hall service,
        // the product, coins, versions, device ids and the game order.
        JSONObject object = new JSONObject();
        try {
            String gameversion = AppUtils.getVersionName(sContext);
            String imei = AppUtils.getIMEI(sContext);
            String imsi = AppUtils.getIMSI(sContext);
            object.put("appId", sAppId);
            object.put("appKey", sAppKey);
            sUserid = sService.getUserId();
            sUsername = sService.getUserName();
            sToken = sService.getAccessToken();
            object.put("userId", sUserid);
            object.put("userName", sUsername);
            object.put("token", sToken);
            object.put("product", productId);
            object.put("coins", requiredCoins);
            object.put("userChannelId", sUserChannelId);
            object.put("paySdkVersion", VERSION);
            object.put("gameVersion", gameversion);
            object.put("hallVersion", sHallVersion);
            object.put("imei", imei);
            object.put("imsi", imsi);
            object.put("gameOrder", gameorder);
        } catch (JSONException e) {
        } catch (RemoteException e) {
			e.printStackTrace();
		}
        // The loading view is shown before the async call, and each callback path dismisses it
        // before reporting.
        showLoadingView();
        final String url = "http://pay.gamehall.example:30002/spend";
        QFNetwork.getInstance().performRequestAsync(url, object.toString(), new QFNetwork.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                dismissLoadingView();
                int result = 0, productId = 0, costCoins = 0, remainCoins = 0;
                String orderId = null, gameorder = null;
                try {
                    // Keys are read in order and the first missing one stops the rest, which keep
                    // their defaults of 0 or null; a missing "result" leaves 0 and falls to the
                    // server-error branch.
                    result = response.getInt("result");
                    orderId = response.getString("order");
                    productId = response.getInt("product");
                    costCoins = response.getInt("coins");
                    remainCoins = response.getInt("finalCoins");
                    gameorder = response.getString("gameorder");
                } catch (JSONException e) {
                }
                // Server result codes map as: 1 success, 2 not enough coins, 4 user denied, 5
                // invalid app; any other value is a server error and also shows a network toast.
                switch (result) {
                    case 1: {
                        QFExchangeResult qfexresult = new QFExchangeResult();
                        qfexresult.userId = sUserid;
                        // The ids come from the server response, not from the request; the int
                        // product id is turned back into text for the result.
                        qfexresult.orderId = String.valueOf(orderId);
                        qfexresult.productId = String.valueOf(productId);
                        qfexresult.costCoins = costCoins;
                        qfexresult.remainCoins = remainCoins;
                        qfexresult.statusCode = QFStatusCode.SUCCESS;
                        qfexresult.gameOrder = gameorder;
                        finishTransaction(qfexresult);
                    }
                    break;
                    case 4: {
                        failTransaction(QFStatusCode.ERROR_USER_DENIED);
                    }
                    break;
                    case 5: {
                        failTransaction(QFStatusCode.ERROR_INVALID_APP);
                    }
                    break;
                    case 2: {
                        failTransaction(QFStatusCode.ERROR_NO_ENOUGH_COINS);
                    }
                    break;
                    default: {
                        failTransaction(QFStatusCode.ERROR_SERVER_ERROR);
                        Toast.makeText(sContext, "无法连接网络或者服务器发生错误，请检查网络！", Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            }

            @Override
            public void onError() {
                dismissLoadingView();
                failTransaction(QFStatusCode.ERROR_SERVER_ERROR);
                Toast.makeText(sContext, "无法连接网络或者服务器发生错误，请检查网络！", Toast.LENGTH_LONG).show();
            }
        });
    }

    /** 执行获取账户信息请求 */
    public synchronized static void getAccountInfo(final QFGetAccountInfoCallback callback) {
        // Unlike pay and exchange there is no busy check here, so this replaces whatever request
        // and callback are pending.
        sRunningCallback = callback;
        sRunningReq = new QFGetAccountInfoRequest();
        // When the service is not yet connected, onServiceConnected sees a pending
        // QFGetAccountInfoRequest and calls onGetAccountInfo itself.
        if (checkSDKInitState() && checkUserState()) {
            onGetAccountInfo();
        }
    }

    /** 执行获取账户信息请求 */
    private synchronized static void onGetAccountInfo() {
        JSONObject object = new JSONObject();
        // The avatar number is refreshed only when the service is present; on a RemoteException
        // the last known value, "-1" by default, is sent.
        if (sService != null) {
            try {
                sAvatarNo = sService.getAvaterNo();
            } catch (RemoteException e) {
            }
        }
        try {
            // If this remote call throws, the puts after it are skipped and the request still goes
            // out with whatever was added so far.
            sUserid = sService.getUserId();
            sUsername = sService.getUserName();
            sToken = sService.getAccessToken();
            object.put("userId", sUserid);
            object.put("userName", sUsername);
            object.put("token", sToken);
            object.put("sdkversion", VERSION);
            object.put("avatarNo", sAvatarNo);
            object.put("imei", AppUtils.getIMEI(sContext));
            object.put("imsi", AppUtils.getIMSI(sContext));
        } catch (JSONException e) {
        } catch (RemoteException e) {
			e.printStackTrace();
		}
        showLoadingView();
        final String url = "http://user.gamehall.example:30002/get_userinfo";
        QFNetwork.getInstance().performRequestAsync(url, object.toString(), new QFNetwork.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
            	  // 只记录结果码，响应中含有凭据
            	  Logger.d("#收到服务器获消息result=" + (response == null ? null : response.opt("result")));
                // Dismissed first so every branch below, including a parse failure, removes the
                // loading view.
                dismissLoadingView();
                int result = 0, userId = 0, qfCoinCount = 0;
                String token = null, avatar = null, nickname = null;
                try {
                    // A missing key stops reading at that point; for example, if "coins" is absent
                    // after result 1, the result still reports success with a coin count of 0.
                    result = response.getInt("result");
                    userId = response.getInt("userId");
                    token = response.getString("token");
                    avatar = response.getString("avatar");
                    nickname = response.getString("nickName");
                    qfCoinCount = response.getInt("coins");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Result 1 builds the account result, 2 reports ERROR_USER_NOT_LOGIN and any other
                // code, including 0 from a parse failure, reports ERROR_SERVER_ERROR.
                switch (result) {
                    case 1: {
                        QFGetAccountInfoResult accountinfo = new QFGetAccountInfoResult();
                        // The server's numeric user id is turned into text to match the result
                        // type.
                        accountinfo.userId = String.valueOf(userId);
                        accountinfo.nickname = nickname;
                        accountinfo.token = token;
                        accountinfo.avatarUrl = avatar;
                        accountinfo.qfCoinCount = qfCoinCount;
                        accountinfo.statusCode = QFStatusCode.SUCCESS;
                        finishTransaction(accountinfo);
                    }
                    break;
                    case 2: {
                        dumpErrorMessage("用户未登录！ code=" + result);
                        failTransaction(QFStatusCode.ERROR_USER_NOT_LOGIN);
                    }
                    break;
                    default: {
                        dumpErrorMessage("获取用户信息失败！ code=" + result);
                        failTransaction(QFStatusCode.ERROR_SERVER_ERROR);
                    }
                    break;
                }
            }

            @Override
            public void onError() {
                dismissLoadingView();
                failTransaction(QFStatusCode.ERROR_SERVER_ERROR);
            }
        });
    }

    /** 获取用户信息 */
    private synchronized static void getUserInfo() {
        // Only called from onServiceDisconnected, to recover a user id once the hall service is
        // gone.
        onGetUserInfo();
    }

    /** 根据imei获取用户信息 */
    private synchronized static void onGetUserInfo() {
        JSONObject object = new JSONObject();
        try {
            // Looks up the user by the device IMEI alone, with no token.
            object.put("imei", AppUtils.getIMEI(sContext));
        } catch (JSONException e) {
        }
        showLoadingView();
        final String url = "http://user.gamehall.example:30002/get_userid";
        QFNetwork.getInstance().performRequestAsync(url, object.toString(), new QFNetwork.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                dismissLoadingView();
                int result = 0, userId = 0;
                String username = null, token = null;
                try {
                    result = response.getInt("result");
                    userId = response.getInt("userId");
                    username = response.getString("userName");
                    token = response.getString("token");
                    // Logged only after all four keys are read, so a missing key skips this log
                    // line.
                    Logger.d("收到服务器获消息result=" + result);
                } catch (JSONException e) {

                }
                // Only result 1 updates the cached user id, name and token; this path reports
                // nothing to the pending callback on success or on a bad code.
                switch (result) {
                    case 1: {
                        sUserid = String.valueOf(userId);
                        sUsername = username;
                        sToken = token;
                    }
                    break;
                    default: {
                        dumpErrorMessage("根据imei获取用户ID失败！ code=" + result);
                    }
                    break;
                }
            }

            @Override
            public void onError() {
                dismissLoadingView();
                // A network error here fails whatever transaction is pending, even though the
                // lookup was not started by it.
                failTransaction(QFStatusCode.ERROR_SERVER_ERROR);
            }
        });
    }

    /** 显示加载框 */
    private synchronized static void showLoadingView() {
        // No-op without a context, for example after dispose; the dialog is attached through the
        // activity's FragmentManager.
        if (sContext != null) {
            FragmentManager fm = sContext.getFragmentManager();
            LoadingView.make(sContext, fm).show(fm);
        }
    }

    /** 关闭加载框 */
    private synchronized static void dismissLoadingView() {
        if (sContext != null) {
            FragmentManager fm = sContext.getFragmentManager();
            // Dismissal goes through the same FragmentManager, so it does not need the instance
            // that show returned.
            LoadingView.dismiss(fm);
        }
    }

    /** 检查用户信息 */
    private synchronized static boolean checkUserState() {
        // User id and token are needed to run a request; if either is missing they are first
        // re-read from the service when connected.
        if (sUserid == null || sToken == null) {
            if (sService != null) {
                try {
                    sUserid = sService.getUserId();
                    sToken = sService.getAccessToken();
                    sUsername = sService.getUserName();
                } catch (RemoteException e) {
                }
            }
            // Still no user: binding is retried and false is returned, so the request stays
            // pending for onServiceConnected, unless binding throws and the transaction fails.
            if (sUserid == null || sToken == null) {
                try {
                    // Binding can throw SecurityException when the app lacks the hall's IPC
                    // permission; that case and any other throw end the transaction with
                    // ERROR_IPC_WITH_HALL_FAILED.
                    bindChessHallService();
                } catch (SecurityException e) {
                    dumpErrorMessage(e, "无法绑定大厅服务，没有声明IPC权限。");
                    failTransaction(QFStatusCode.ERROR_IPC_WITH_HALL_FAILED);
                } catch (Exception e) {
                    dumpErrorMessage(e, "绑定大厅服务失败！");
                    failTransaction(QFStatusCode.ERROR_IPC_WITH_HALL_FAILED);
                }
                return false;
            }
        }
        // The request reads the user from the hall's service: until that connects, the request waits
        // and onServiceConnected runs it.
        return sService != null;
    }

    /** 检查SDK初始化状态 */
    private synchronized static boolean checkSDKInitState() {
        // Fails the pending transaction through its callback, which also clears the slot so a
        // later call is not blocked.
        if (!sInitialized) {
            dumpErrorMessage("QFSDK尚未初始化！");
            failTransaction(QFStatusCode.ERROR_SDK_NOT_INITIALIZED);
            return false;
        }
        return true;
    }

    /** 交易失败 */
    private synchronized static void failTransaction(int statusCode) {
        // Builds a result that holds only the status code, in the type that matches the pending
        // callback; with no matching callback, such as null, nothing is reported but the slot is
        // still cleared.
        if (sRunningCallback instanceof QFPayCallback) {
            ((QFPayCallback) sRunningCallback).onCallback(new QFPayResult(statusCode), (QFPay) sRunningReq);
        } else if (sRunningCallback instanceof QFExchangeCallback) {
            ((QFExchangeCallback) sRunningCallback).onCallback(new QFExchangeResult(statusCode),
                    (QFExchange) sRunningReq);
        } else if (sRunningCallback instanceof QFGetAccountInfoCallback) {
            ((QFGetAccountInfoCallback) sRunningCallback).onCallback(new QFGetAccountInfoResult(statusCode),
                    (QFGetAccountInfoRequest) sRunningReq);
        }
        // Clearing all three fields is what lets the next pay, exchange or account query start.
        sRunningReq = null;
        sRunningCallback = null;
        sRunningTradeId = null;
    }

    /** 交易完成 */
    private synchronized static void finishTransaction(QFTransactionResult result) {
        // The result is cast to the type the callback expects, so callers must pass the result
        // class that matches the pending request.
        if (sRunningCallback instanceof QFPayCallback) {
            ((QFPayCallback) sRunningCallback).onCallback((QFPayResult) result, (QFPay) sRunningReq);
        } else if (sRunningCallback instanceof QFExchangeCallback) {
            ((QFExchangeCallback) sRunningCallback).onCallback((QFExchangeResult) result, (QFExchange) sRunningReq);
        } else if (sRunningCallback instanceof QFGetAccountInfoCallback) {
            ((QFGetAccountInfoCallback) sRunningCallback).onCallback((QFGetAccountInfoResult) result,
                    (QFGetAccountInfoRequest) sRunningReq);
        }
        // As in failTransaction, clearing the slot ends the transaction, so a later broadcast or
        // listener call with the same trade id finds nothing pending.
        sRunningReq = null;
        sRunningCallback = null;
        sRunningTradeId = null;
    }

    /** 输出错误信息 */
    private static void dumpErrorMessage(String message) {
        // Always logged; the toast is shown only while a context is stored.
        Log.e(TAG, message);
        if (sContext != null) {
            Toast.makeText(sContext, message, Toast.LENGTH_SHORT).show();
        }
    }

    private static void dumpErrorMessage(Exception e, String message) {
        // Same as the single-argument form, but the exception's stack trace goes to the log; the
        // toast shows only the message.
        Log.e(TAG, message, e);
        if (sContext != null) {
            Toast.makeText(sContext, message, Toast.LENGTH_SHORT).show();
        }
    }

    /** 等待处理的请求 */
    private static QFTransactionRequest sRunningReq = null;

    /** 等待处理的回调函数 */
    private static QFTransactionCallback<?, ?> sRunningCallback = null;

    /** 等待处理的交易ID */
    private static String sRunningTradeId = null;

    /** App的上下文，例如Activity */
    private static Activity sContext = null;

    /** AppId */
    private static String sAppId = null;

    /** AppKey */
    private static String sAppKey = null;

    /** 设置 */
    private static HashMap<String, String> sConfigs = null;

    /** 用户ID */
    private static String sUserid = null;

    /** 用户名 */
    private static String sUsername = null;

    /** 凭据 */
    private static String sToken = null;

    /** 头像编号 */
    private static String sAvatarNo = "-1";

    /** 渠道号 */
    private static int sUserChannelId = UserChannels.DEFAULT;

    /** 大厅版本号 */
    private static String sHallVersion = null;

    /** 是否是竖屏模式 */
    private static boolean sIsPortrait = false;

    /** SDK是否初始化标志 */
    private static boolean sInitialized = false;

    /** 大厅服务 */
    private static IChessHallService sService = null;

    private static String sAppToken = "";

    /** 接收结果广播 */
    private static BroadcastReceiver sResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again even though the registered filter already limits it.
            if (!ACTION_CASHIER_RESULT.equals(intent.getAction())) {
                return;
            }
            // A broadcast that arrives with no transaction pending, or while an exchange or
            // account query is pending, is ignored.
            if (sRunningReq == null || sRunningCallback == null) {
                return;
            }
            if (!(sRunningReq instanceof QFPay) || !(sRunningCallback instanceof QFPayCallback)) {
                return;
            }
            Bundle bundle = intent.getExtras();
            // The result is accepted only when both extras are present and its tradeid matches the
            // current purchase, so a late result from an earlier purchase is dropped.
            if (bundle.containsKey("result") && bundle.containsKey("tradeid")) {
                if (bundle.getString("tradeid").equals(sRunningTradeId)) {
                    // The cashier sends the result as JSON text, which is rebuilt into a
                    // QFPayResult.
                    QFPayResult result = JsonUtils.fromJson(bundle.getString("result"), QFPayResult.class);
                    finishTransaction(result);
                }
            }
        }
    };

    private static ServiceConnection sConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared first so checkUserState and bindChessHallService treat the service as gone
            // and will bind again.
            sService = null;
            // A missing or non-numeric user id is no user either.
            int userId = 0;
            try {
                userId = Integer.parseInt(sUserid);
            } catch (NumberFormatException e) {
            }
            // For example, a cached id of "0" or none at all triggers the IMEI lookup, while "123"
            // keeps the cached user.
            if (userId <= 0) {
                getUserInfo();
            }
            Log.i(TAG, "大厅服务解除绑定！");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                // The binder is wrapped as the hall interface, then the user fields are refreshed
                // before any pending request runs, so that request sees the current user.
                sService = IChessHallService.Stub.asInterface(binder);
                sUserid = sService.getUserId();
                sToken = sService.getAccessToken();
                sUsername = sService.getUserName();
                sAvatarNo = sService.getAvaterNo();

                // This resumes a request that checkUserState left waiting; its type picks which
                // step to run.
                if (null != sRunningReq) {
                    if (sRunningReq instanceof QFPay) {
                        onPay();
                    } else if (sRunningReq instanceof QFExchange) {
                        onExchange();
                    } else if (sRunningReq instanceof QFGetAccountInfoRequest) {
                        onGetAccountInfo();
                    }
                }

                Log.i(TAG, "大厅绑定服务成功！");
            } catch (Exception e) {
                dumpErrorMessage(e, "大厅服务绑定失败！");
                sService = null;
            }
        }
    };

    /** 正在支付的订单 */
    private static QFPaymentOrder mPayingOrder;
    
    /** 支付通道 */
    private static QFPaymentChannel mPayChannel;

    /**
     * Reads the pending request as QFPay, so it only runs during a purchase; the user fields are
     * re-read from the hall service before the order is built.
     */
    private static void payByQSMS() throws RemoteException {
        mPayingOrder = new QFPaymentOrder();

        sUserid = sService.getUserId();
        sUsername = sService.getUserName();
        sToken = sService.getAccessToken();

        mPayingOrder.userId = sUserid;
        mPayingOrder.accessToken = sToken;
        mPayingOrder.userName = sUsername;
        mPayingOrder.appId = sAppId;
        mPayingOrder.appKey = sAppKey;
        mPayingOrder.hallVersion = sHallVersion;
        mPayingOrder.sdkVersion = VERSION;
        mPayingOrder.gameVersion = AppUtils.getVersionName(sContext);
        mPayingOrder.imei = AppUtils.getIMEI(sContext);
        mPayingOrder.imsi = AppUtils.getIMSI(sContext);
        mPayingOrder.needValidate = ((QFPay)sRunningReq).needValidateOrder;
        mPayingOrder.price = ((QFPay)sRunningReq).price;
        mPayingOrder.productId = ((QFPay)sRunningReq).productId;
        mPayingOrder.productName = ((QFPay)sRunningReq).productName;
        // The game's own order text travels on the order as transactionExtra and is copied back
        // into each result.
        mPayingOrder.transactionExtra = ((QFPay)sRunningReq).gameOrder;
        mPayingOrder.userChannelId = sUserChannelId;

        mPayingOrder.device = AppUtils.getDevice(sContext);
        mPayingOrder.osVersion = AppUtils.getOsVersion(sContext);

        // 根据运营商类型选择支付通道
        int paymentChannelId = PaymentChannels.UNKNOWN;
        // The operator type picks the SMS channel; any type other than the three listed leaves
        // UNKNOWN.
        int optype = AppUtils.getOperatorType(sContext);
        switch (optype) {
            case OperatorTypes.CMCC:
                paymentChannelId = PaymentChannels.CMCC_SMS;
                break;
            case OperatorTypes.CUCC:
                paymentChannelId = PaymentChannels.CUCC_SMS;
                break;
            case OperatorTypes.CTCC:
                paymentChannelId = PaymentChannels.CTCC_SMS;
                break;
            default:
                break;
        }

        // With an unknown operator only a toast is shown; no channel call is made, so no result is
        // reported for this purchase.
        if (paymentChannelId == PaymentChannels.UNKNOWN) {
            // The message is looked up by resource name at runtime through getResId.
            Toast.makeText(sContext, getResId("string", "qf_msg_invalid_sim"), Toast.LENGTH_SHORT).show();
        } else {
            mPayingOrder.payChannelId = paymentChannelId;
            pay(mPayingOrder);
        }
    }

    /** 通过支付通道支付订单 */
    static void pay(QFPaymentOrder payingOrder) {
        // A null order returns at once and reports nothing.
        if (payingOrder == null) {
            return;
        }
        // The channel comes from mPayingOrder's id, which matches the argument whenever the order
        // builders in this class are the caller.
        mPayChannel = QFPaymentChannelFactory.getPaymentChannelById(mPayingOrder.payChannelId);
        mPayChannel.pay(sContext, payingOrder, new QFPaymentListener() {
            @Override
            public void onSuccess(QFPaymentOrder order) {
                // Each outcome becomes a QFPayResult built from the order the channel returns; the
                // game order is copied only when the order carried one.
                QFPayResult result = new QFPayResult();
                result.userId = order.userId;
                result.orderId = order.id;
                result.productId = order.productId;
                result.price = order.price;
                if (mPayingOrder.transactionExtra != null) {
                	result.gameOrder = mPayingOrder.transactionExtra;
                }
                result.statusCode = QFStatusCode.SUCCESS;
                finishTransaction(result);
            }

            @Override
            public void onFailed(int errorCode, QFPaymentOrder order) {
                QFPayResult result = new QFPayResult();
                result.userId = order.userId;
                result.orderId = order.id;
                result.productId = order.productId;
                result.price = order.price;
                if (mPayingOrder.transactionExtra != null) {
                	result.gameOrder = mPayingOrder.transactionExtra;
                }
                // The channel's error code is passed through as the status code; only three codes
                // also get a toast.
                result.statusCode = errorCode;
                Log.e(TAG, "errorCode=" + errorCode);
                if(result.statusCode==QFStatusCode.ERROR_SERVER_ERROR) {
                    Toast.makeText(sContext, "无法连接网络或者服务器发生错误，请检查网络！", Toast.LENGTH_LONG).show();
                }else if(result.statusCode==QFStatusCode.ERROR_PLACE_ORDER_FAILED){
                    Toast.makeText(sContext, "生成订单失败！", Toast.LENGTH_LONG).show();
                }else if(result.statusCode==QFStatusCode.ERROR_VALIDATE_TIMEOUT){
                    Toast.makeText(sContext, "对单超时,交易未确认！", Toast.LENGTH_LONG).show();
                }
                finishTransaction(result);
            }

            @Override
            public void onCancel(QFPaymentOrder order) {
                QFPayResult result = new QFPayResult();
                result.userId = order.userId;
                result.orderId = order.id;
                result.productId = order.productId;
                result.price = order.price;
                if (mPayingOrder.transactionExtra != null) {
                	result.gameOrder = mPayingOrder.transactionExtra;
                }
                // A cancel that carries an order is reported as CANCEL; the no-argument onCancel
                // below reports nothing, so the purchase stays pending.
                result.statusCode = QFStatusCode.CANCEL;
                finishTransaction(result);
            }

            @Override
            public void onCancel() {

            }
        }, payingOrder.needValidate, ((QFPay)sRunningReq).isQuickPay);
    }

    private static int getResId(String type, String name) {
        // getIdentifier returns 0 when no resource of that type and name exists in the app
        // package.
        return sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
    }

    /**
     * Only these five prices qualify for quick SMS pay: 4 passes, while 5 and 12 do not.
     */
    private static boolean isEnable(int price) {
        if (price == 2
                || price == 4
                || price == 6
                || price == 8
                || price == 10) {
            return true;
        }

        return false;
    }

    /**
     * Public and unsynchronized; it reads the pending request as QFPay, so it assumes a purchase
     * is open.
     */
    public static void payByAlipay() {
        mPayingOrder = new QFPaymentOrder();

        // Unlike payByQSMS, the user fields are taken from the cache rather than re-read from the
        // hall service.
        mPayingOrder.userId = sUserid;
        mPayingOrder.accessToken = sToken;
        mPayingOrder.userName = sUsername;
        mPayingOrder.appId = sAppId;
        mPayingOrder.appKey = sAppKey;
        mPayingOrder.hallVersion = sHallVersion;
        mPayingOrder.sdkVersion = VERSION;
        mPayingOrder.gameVersion = AppUtils.getVersionName(sContext);
        mPayingOrder.imei = AppUtils.getIMEI(sContext);
        mPayingOrder.imsi = AppUtils.getIMSI(sContext);
        mPayingOrder.needValidate = ((QFPay)sRunningReq).needValidateOrder;
        mPayingOrder.price = ((QFPay)sRunningReq).price;
        mPayingOrder.productId = ((QFPay)sRunningReq).productId;
        mPayingOrder.productName = ((QFPay)sRunningReq).productName;
        mPayingOrder.transactionExtra = ((QFPay)sRunningReq).gameOrder;
        mPayingOrder.userChannelId = sUserChannelId;

        mPayingOrder.device = AppUtils.getDevice(sContext);
        mPayingOrder.osVersion = AppUtils.getOsVersion(sContext);
        // The channel id is fixed to ALI_PAY instead of being chosen by operator, and the order
        // goes through the same listener as the SMS path.
        mPayingOrder.payChannelId = PaymentChannels.ALI_PAY; // 支付宝通道

        pay(mPayingOrder);
    }
}
