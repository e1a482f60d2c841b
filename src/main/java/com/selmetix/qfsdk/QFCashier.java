/*
 * Runs the checkout screen for one order, built from the launching Intent's extras: it lists the
 * available payment ways, and a tap sets the order's payChannelId and calls pay. pay takes a
 * channel from QFPaymentChannelFactory, shows LoadingView while the channel works, and turns the
 * channel callbacks into a QFPayResult. Every outcome goes out as an ACTION_CASHIER_RESULT
 * broadcast limited to this package and tagged with mLocalTradeId. The trade id is then cleared,
 * so a late prepaid-card result carrying the old id is ignored. mPayingOrder, mPayChannel and
 * mLocalTradeId are the state shared between these steps.
 */
package com.selmetix.qfsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.selmetix.qfsdk.common.OperatorTypes;
import com.selmetix.qfsdk.common.PaymentChannels;
import com.selmetix.qfsdk.common.QFStatusCode;
import com.selmetix.qfsdk.common.UserChannels;
import com.selmetix.qfsdk.payment.QFPaymentListener;
import com.selmetix.qfsdk.payment.QFPaymentOrder;
import com.selmetix.qfsdk.payment.channel.QFPaymentChannel;
import com.selmetix.qfsdk.payment.channel.QFPaymentChannelFactory;
import com.selmetix.qfsdk.payment.channel.QFSMSPay;
import com.selmetix.qfsdk.payment.channel.QFWoPay;
import com.selmetix.qfsdk.payment.way.QFPaymentWayInfo;
import com.selmetix.qfsdk.payment.way.QFPaymentWayManager;
import com.selmetix.qfsdk.transaction.QFPay;
import com.selmetix.qfsdk.transaction.QFPayResult;
import com.selmetix.qfsdk.transaction.QFTransactionResult;
import com.selmetix.qfsdk.utils.AppUtils;
import com.selmetix.qfsdk.utils.JsonUtils;
import com.unicom.woopenchannelpayment.utiltools.ResourceTool;

import java.util.HashMap;

public class QFCashier extends Activity {
	private static final String TAG = QFSDK.class.getSimpleName();
	/**
	 * Distinguishes the prepaid-card screen's result from the SDK_DATA_REQ result in
	 * onActivityResult.
	 */
	private static final int REQCODE_PREPAID_CARD = 200;
	private static final String ACTION_CASHIER_RESULT = "com.selmetix.cashier.CASHIER_RESULT";
	private QFPaymentOrder mPayingOrder;
	private LinearLayout mPaymentTypeList;
	private HashMap<String, String> mSDKConfigs;
	private boolean mIsPortrait;
	private QFPaymentChannel mPayChannel;
	private String mLocalTradeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this has to come first.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// The extra defaults to true, so a launch without it gets portrait; initPaymentTypes later
		// reads this orientation back to size its rows.
		mIsPortrait = getIntent().getBooleanExtra("isportrait", true);
		if(mIsPortrait){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		setContentView(getResId("layout", "qf_payment"));
		// Set here as well as in init, because init returns before its own assignment for
		// quick-pay requests.
		mLocalTradeId = getIntent().getStringExtra("tradeid");
		init(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		init(intent);
	}
	
	private void init(Intent intent) {
		if (intent == null) {
			Log.e(TAG, "初始化收银台失败，intent为null!");
			return;
		}

		QFPay pay = JsonUtils.fromJson(intent.getStringExtra("request"), QFPay.class);
		// A quick-pay request returns before any order or view is filled in, so the screen shows
		// no payment ways for it.
		if(pay.isQuickPay){//this is quick pay
			return;
		}
		
		mLocalTradeId = intent.getStringExtra("tradeid");
		String sdkversion = intent.getStringExtra("sdkversion");
		String hallversion = intent.getStringExtra("hallversion");
		String userid = intent.getStringExtra("userId");
		String username = intent.getStringExtra("userName");
		String token = intent.getStringExtra("token");
		String gameversion = AppUtils.getVersionName(this);
		int userchannelid = intent.getIntExtra("userchannelid", UserChannels.DEFAULT);

		String imei = AppUtils.getIMEI(this);
		String imsi = AppUtils.getIMSI(this);
		String appId = intent.getStringExtra("appid");
		String appKey = intent.getStringExtra("appkey");
		@SuppressWarnings("unchecked")
		HashMap<String, String> sdkConfigs = (HashMap<String, String>) intent.getSerializableExtra("config");
		// Kept in a field so the payment-ways lookup below can read it; it may be null if the
		// extra is absent.
		mSDKConfigs = sdkConfigs;
		Log.i(TAG, "##############################");
		Log.i(TAG, "# <收银台启动>");
		Log.i(TAG, "# 游戏版本为" + gameversion);
		Log.i(TAG, "# 大厅版本为" + hallversion);
		Log.i(TAG, "# SDK版本为" + sdkversion);
		Log.i(TAG, "##############################");
		
		mPayingOrder = new QFPaymentOrder();
		mPayingOrder.userId = userid;
		mPayingOrder.accessToken = token;
		mPayingOrder.userName = username;
		mPayingOrder.appId = appId;
		mPayingOrder.appKey = appKey;
		mPayingOrder.hallVersion = hallversion;
		mPayingOrder.sdkVersion = sdkversion;
		mPayingOrder.gameVersion = gameversion;
		mPayingOrder.imei = imei;
		mPayingOrder.imsi = imsi;
		mPayingOrder.needValidate = pay.needValidateOrder;
		mPayingOrder.price = pay.price;
		mPayingOrder.productId = pay.productId;
		mPayingOrder.productName = pay.productName;
		mPayingOrder.transactionExtra = pay.gameOrder;
		mPayingOrder.userChannelId = userchannelid;
		mPayingOrder.device = AppUtils.getDevice(this);
		mPayingOrder.osVersion = AppUtils.getOsVersion(this);
		
		TextView txtProductName = (TextView) findViewById(getResId("id", "qf_productName"));
		TextView txtPrice = (TextView) findViewById(getResId("id", "qf_price"));
		mPaymentTypeList = (LinearLayout)findViewById(getResId("id", "qf_payment_types"));
		if (txtProductName != null){
			txtProductName.setText(pay.productName);
		}
		int price = pay.price;
		if (txtPrice != null){
			// The price is a whole-unit int, so a price of 6 shows as "6.00".
			txtPrice.setText(String.valueOf(price) + ".00");
		}
		
		QFPaymentWayManager pwm = QFPaymentWayManager.getInstance(this);
		SparseArray<QFPaymentWayInfo> infos;
		if(mSDKConfigs!=null&&mSDKConfigs.containsKey("payment-ways")){
			try{
				// The config value is a comma-separated list, e.g. "a,b" becomes two entries. Any
				// exception while applying it falls back to the default list for this price.
				String paymentConfig = mSDKConfigs.get("payment-ways");
				infos = pwm.getPaymentWayInfos(paymentConfig.split(","),price);
			}catch(Exception e){
				infos = pwm.getPaymentWayInfos(price);
			}
		}else{
			infos = pwm.getPaymentWayInfos(price);
		}
		
		this.initPaymentTypes(infos);
	}

	private void initPaymentTypes(SparseArray<QFPaymentWayInfo> infos) {
		LinearLayout row = null;
		
		// Portrait packs 3 items per row and landscape 6, so 5 items in portrait give a row of 3
		// and a row of 2.
		int itemInRow = getRequestedOrientation()== ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? 6 : 3;//define how many items in row
		LinearLayout list = mPaymentTypeList;
		list.removeAllViews();
		{
			for(int i = 0; i < infos.size(); i++){
				// A new row starts on each multiple of itemInRow; row stays null until i is 0,
				// which is always the first pass.
				if(i%itemInRow==0){
					row = new LinearLayout(this);
					row.setGravity(Gravity.CENTER_VERTICAL);
					LayoutParams params = new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					list.addView(row,params);
				}
				
				View v = getLayoutInflater().inflate(
						getResId("layout", "qf_payment_way"), null);
				// A zero width with weight 1 makes the items in one row share its width equally.
				LayoutParams newparam = new LayoutParams(
						0,
						LayoutParams.WRAP_CONTENT);
				newparam.weight = 1;
				v.setLayoutParams(newparam);
				TextView name = (TextView) v.findViewById(getResId("id", "qf_name"));
				ImageView icon = (ImageView) v.findViewById(getResId("id", "qf_icon"));
				LinearLayout ll = (LinearLayout) v.findViewById(getResId("id", "qf_btn_payment_way"));
				row.addView(v);
				// valueAt walks the SparseArray in ascending key order, which fixes the on-screen
				// order.
				final QFPaymentWayInfo info = infos.valueAt(i);
				name.setText(info.getName());
				if(info.isEnable()){
					name.setTextColor(Color.parseColor(info.getColor()));
					icon.setImageBitmap(info.getIcon());
					ll.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							onPayChannelClicked(info);
						}
					});
				}else{
					name.setTextColor(Color.parseColor(info.getDisableColor()));
					// Disabled ways get no click listener, so tapping them does nothing.
					icon.setBackgroundDrawable(new BitmapDrawable(getResources(),info.getDisableIcon()));
				}
				
				//The items at positions 4 and 5 are always hidden.
				if(i==4||i==5){
					// INVISIBLE rather than GONE keeps the item's share of the row, so
					// neighbouring items do not widen.
					v.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The cancel result is broadcast before the activity closes, so the listener always hears
		// back.
		this.cancelPaymentOrder();
		super.onBackPressed();
	}

	public void onBackClicked(View v) {
		// Same cancel report as the back key, then the screen closes.
		this.cancelPaymentOrder();
		this.finish();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (REQCODE_PREPAID_CARD == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				int ppcType = data.getIntExtra("ppc_type", OperatorTypes.UNKNOWN);
				int ppcPrice = data.getIntExtra("ppc_price", 0);
				String ppcNo = data.getStringExtra("ppc_no");
				String ppcPwd = data.getStringExtra("ppc_pwd");
				String tradeid = data.getStringExtra("tradeid");
				
				// A null or mismatched id means the result belongs to another order, or to one
				// already reported, since reporting clears mLocalTradeId.
				if (tradeid == null
						|| !tradeid.equals(mLocalTradeId))
					return;

				this.payByPrepaidCard(ppcType, ppcPrice, ppcNo, ppcPwd);
			}
		}else if(ResourceTool.SDK_DATA_REQ == requestCode){
			// With no channel chosen yet there is nothing to pass the result to. When one is set
			// it must be a QFSMSPay for the cast below.
			if(mPayChannel==null){
				return;
			}
			// With no result Intent the user backed out, which the SDK answers as an exit without paying.
			int rescode = data == null ? 1 : data.getIntExtra("resultCode", 1);
			String reststr = data == null ? "用户未支付退出" : data.getStringExtra("resultStr");
			new QFWoPay((QFSMSPay) mPayChannel).onCashierActivityResult(rescode, reststr);
		}
	}

	public void onPayChannelClicked(QFPaymentWayInfo info) {
		// Ways without local ability always go through payViaHall; id 4 reaches it from both
		// branches.
		if(info.isLocalAbility()){
			switch (info.getId()) {
			case 5:// PP
				Log.i(TAG,"# <选择打白条支付>");
				this.payByPPPay();
				break;
			case 0:// 短信
				Log.i(TAG, "# <选择短信支付>");
				if (AppUtils.getIsSIMReady(this)) {
					this.payBySMS();
				} else {
					Toast.makeText(this, "无法识别SIM卡", Toast.LENGTH_SHORT).show();
					
					// No order was placed, so orderId stays null while the remaining fields come
					// from the pending order.
					QFPayResult result = new QFPayResult();
					result.userId = mPayingOrder.userId;
					result.orderId = null;
					result.productId = mPayingOrder.productId;
					result.price = mPayingOrder.price;
					if (mPayingOrder.transactionExtra != null) {
						result.gameOrder = mPayingOrder.transactionExtra;
					}
					
					result.statusCode = QFStatusCode.ERROR_SMS_BAD_SIM;//sim card is not ready
					// The bad-SIM result is reported and the cashier closes instead of letting the
					// user pick another way.
					finishPaymentOrder(result);
					finish();
				}
				break;
			case 2:// 充值卡
				Log.i(TAG, "# <选择充值卡支付>");
				Intent intent = new Intent(QFCashier.this,
						QFPrepaidCardActivity.class);
				intent.putExtra("isPortrait",mIsPortrait);
				// The trade id goes along so onActivityResult can match the returned card data to
				// this order.
				intent.putExtra("tradeid",
						mLocalTradeId);
				startActivityForResult(intent, REQCODE_PREPAID_CARD);
				break;
			case 3://银行卡
				Log.i(TAG, "# <选择银行卡支付>");
				this.payByUnionPay();
				break;
			case 1:
				Log.i(TAG, "# <选择支付宝支付>");
				this.payByAliPay();
				break;
			case 4://微信
				Log.i(TAG, "# <选择微信支付>");
				this.payViaHall(info);
				break;
			// Ids not listed here do nothing when tapped.
			default:
				break;
			}
		}else{
			this.payViaHall(info);//pay via hall
		}
		
	}

	private void payBySMS() {
		int paymentChannelId = PaymentChannels.UNKNOWN;
		// The SIM's operator picks the SMS channel; any other operator leaves the id at UNKNOWN.
		int optype = AppUtils.getOperatorType(this);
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

		// With an unknown operator the screen stays open and no result is broadcast.
		if (paymentChannelId == PaymentChannels.UNKNOWN) {// sim卡无效
			Toast.makeText(
					this.getApplicationContext(),
					getResId("string", "qf_msg_invalid_sim"),
					Toast.LENGTH_SHORT).show();
		} else {
			mPayingOrder.payChannelId = paymentChannelId;
			this.pay(mPayingOrder);
		}
	}

	private void payByPrepaidCard(int ppcType, int ppcPrice, String ppcNo, String ppcPwd) {
		// The card's face value replaces the product price before charging; the card fields stay
		// on the order even if the operator is unknown.
		mPayingOrder.price = ppcPrice;
		mPayingOrder.cardCode = ppcNo;
		mPayingOrder.cardPwd = ppcPwd;
		
		int paymentChannelId = PaymentChannels.UNKNOWN;
		switch (ppcType) {
		case OperatorTypes.CMCC:
			paymentChannelId = PaymentChannels.CMCC_PREPAID_CARD;
			break;
		case OperatorTypes.CUCC:
			paymentChannelId = PaymentChannels.CUCC_PREPAID_CARD;
			break;
		case OperatorTypes.CTCC:
			paymentChannelId = PaymentChannels.CTCC_PREPAID_CARD;
			break;
		default:
			break;
		}

		if (paymentChannelId == PaymentChannels.UNKNOWN) {
			Toast.makeText(this.getApplicationContext(), getResId("string", "qf_msg_invalid_operator"),
					Toast.LENGTH_SHORT).show();
		} else {
			mPayingOrder.payChannelId = paymentChannelId;
			this.pay(mPayingOrder);
		}
	}
	
	private void payByUnionPay(){
		mPayingOrder.payChannelId = PaymentChannels.UNIY_PAY;
		this.pay(mPayingOrder);
	}
	
	private void payByAliPay(){
		mPayingOrder.payChannelId = PaymentChannels.ALI_PAY;
		this.pay(mPayingOrder);
	}

	private void payByPPPay(){
		mPayingOrder.payChannelId = PaymentChannels.PP_PAY;
		this.pay(mPayingOrder);
	}
	
private void payViaHall(QFPaymentWayInfo info) {
        int id = info.getId();
		// Id 4 always maps to WX_PAY; any other id takes the channel id supplied by its
		// QFPaymentWayInfo.
		if(id==4){//weixin
			Log.i(TAG,"# <选择微信支付>");
        	mPayingOrder.payChannelId = PaymentChannels.WX_PAY;
        }else{
        	mPayingOrder.payChannelId = info.getPayChannelId();
        }
		
		this.pay(mPayingOrder);
	}

	void pay(QFPaymentOrder payingOrder) {
		// Every caller here passes mPayingOrder itself, which is why the channel id is read from
		// the field.
		if (payingOrder != null) {
			mPayChannel = QFPaymentChannelFactory.getPaymentChannelById(mPayingOrder.payChannelId);
			// make reuses a loading dialog that is already shown, so repeated taps do not stack
			// dialogs.
			final LoadingView dialog = LoadingView.make(this, getFragmentManager());
			dialog.setOnCancelListener(new LoadingView.OnCancelListener() {

                        @Override
                        public void onCancel() {
                        		// Reads mPayChannel when the cancel happens, so it reaches
                        		// whichever channel was chosen last.
                        		mPayChannel.cancel();
                        }
            });
			// The dialog is shown before the channel starts, so it covers the whole payment.
			dialog.show(QFCashier.this.getFragmentManager());
			mPayChannel.pay(QFCashier.this, payingOrder,
									new QFPaymentListener() {

										@Override
										public void onSuccess(QFPaymentOrder order) {
											LoadingView.dismiss(QFCashier.this.getFragmentManager());
											QFPayResult result = new QFPayResult();
											result.userId = order.userId;
											result.orderId = order.id;
											result.productId = order.productId;
											result.price = order.price;
											// gameOrder is copied only when present, leaving the
											// result's default otherwise.
											if (mPayingOrder.transactionExtra != null) {
												result.gameOrder = mPayingOrder.transactionExtra;
											}
											
											result.statusCode = QFStatusCode.SUCCESS;
											QFCashier.this.finishPaymentOrder(result);
											QFCashier.this.finish();
										}

										@Override
										public void onFailed(int errorCode,
												QFPaymentOrder order) {
											LoadingView.dismiss(QFCashier.this.getFragmentManager());
											QFPayResult result = new QFPayResult();
											result.userId = order.userId;	
											result.orderId = order.id;
											result.productId = order.productId;
											result.price = order.price;
											if (mPayingOrder.transactionExtra != null) {
												result.gameOrder = mPayingOrder.transactionExtra;
											}
											
											result.statusCode = errorCode;
											Log.e(TAG, "errorCode=" + errorCode);
											
											// Only these three codes get a toast; other failure
											// codes are reported silently.
											if(result.statusCode == QFStatusCode.ERROR_SERVER_ERROR){
												Toast.makeText(QFCashier.this, "无法连接网络或者服务器发生错误，请检查网络！", Toast.LENGTH_LONG).show();
											}
											else if(result.statusCode == QFStatusCode.ERROR_PLACE_ORDER_FAILED){
												Toast.makeText(QFCashier.this, "生成订单失败！", Toast.LENGTH_LONG).show();
											}
											else if(result.statusCode == QFStatusCode.ERROR_VALIDATE_TIMEOUT){
												Toast.makeText(QFCashier.this, "对单超时,交易未确认！", Toast.LENGTH_LONG).show();
											}
											
											// Failure ends the cashier just as success does, so
											// the user cannot retry from this screen.
											QFCashier.this.finishPaymentOrder(result);
											QFCashier.this.finish();

										}

										@Override
										public void onCancel(
												QFPaymentOrder order) {
										}

										@Override
										public void onCancel() {
											// A channel-side cancel only closes the dialog,
											// leaving the cashier open for another choice.
											LoadingView.dismiss(QFCashier.this.getFragmentManager());
										}

									}, payingOrder.needValidate, false);
		}
	}

	void cancelPaymentOrder() {
		QFPayResult result = new QFPayResult();
		// A cancel result carries only the status code, with no order details.
		result.statusCode = QFStatusCode.CANCEL;
		final Intent intent = new Intent(ACTION_CASHIER_RESULT);
		intent.setPackage(getPackageName());
		intent.putExtra("result", JsonUtils.toJson(result));
		intent.putExtra("tradeid", mLocalTradeId);
		sendBroadcast(intent);
		// Clearing the id makes later prepaid-card results fail the trade-id check, and a second
		// report would carry a null id.
		mLocalTradeId = null;
	}

	void finishPaymentOrder(QFTransactionResult result) {
		final Intent intent = new Intent(ACTION_CASHIER_RESULT);
		// setPackage limits delivery to receivers in this app's own package.
		intent.setPackage(getPackageName());
		intent.putExtra("result", JsonUtils.toJson(result));
		intent.putExtra("tradeid", mLocalTradeId);
		sendBroadcast(intent);
		mLocalTradeId = null;
	}
	
	public int getResId(String type,String name){
		// Resources are looked up by name at runtime; getIdentifier returns 0 when the name does
		// not exist.
		return getResources().getIdentifier(name, type, this.getPackageName());
	}
}
