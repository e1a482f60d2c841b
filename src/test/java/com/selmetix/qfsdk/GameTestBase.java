/*
 * Sets up each SDK test under Robolectric: before it, GameServer is started and reset, app game01
 * and user 1001 are added, the phone gets READ_PHONE_STATE, IMEI and SIM 46001, the hall service
 * is bound, the hall pay receiver registered and a plain host activity created. After it, the SDK
 * and payment ways are disposed and the next-paid flags of PayTask, the two plugin activities,
 * SkyPayServer, Pay and HallPayReceiver go back to false, so one test's flag can't pay in the
 * next. Tests call init() first, pay through openCashier or QFSDK.pay, act for the user and the
 * activity system with way, answerForResult and startNext, and wait with await or awaitAdvancing.
 */
package com.selmetix.qfsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.ehoo.app.Pay;
import com.payeco.android.plugin.PayecoPluginLoadingActivity;
import com.selmetix.chesshall.ChessHallService;
import com.selmetix.chesshall.HallPayReceiver;
import com.selmetix.gameserver.GameServer;
import com.selmetix.qfsdk.payment.way.QFPaymentWayManager;
import com.selmetix.qfsdk.transaction.QFPay;
import com.selmetix.qfsdk.transaction.QFPayCallback;
import com.selmetix.qfsdk.transaction.QFTransactionResult;
import com.skymobi.pay.sdk.SkyPayServer;
import com.unicom.woopenchannelpayment.UnicomWoOpenPaymentMainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** A game joined to the SDK as a hall launches it: the server and hall stand-ins run, the device has a SIM. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    static final String APP_ID = "game01";
    static final String APP_KEY = "secret01";
    static final String USER_ID = "1001";
    static final String TOKEN = "tok-1001";
    /**
     * Given both to the phone's device id and to GameServer.addUser, so device and account match.
     */
    static final String IMEI = "860000000000001";

    Application app;
    Activity game;
    /**
     * Every callback appends here; awaitResult asserts exactly one entry, so a second callback for
     * one payment fails the test.
     */
    final List<QFTransactionResult> results = new ArrayList<>();
    final QFPayCallback payCallback = (result, request) -> results.add(result);

    @Before
    public void startGame() throws Exception {
        GameServer.start();
        GameServer.reset();
        GameServer.addApp(APP_ID, APP_KEY);
        GameServer.addUser(USER_ID, "小明", TOKEN, IMEI, 100);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(telephony()).setDeviceId(IMEI);
        // Tests needing another operator call setSimOperator again, before init or before the tap.
        setSimOperator("46001");
        hall(USER_ID, TOKEN);
        app.registerReceiver(new HallPayReceiver(), new IntentFilter(HallPayReceiver.ACTION_PAY_REQUEST));
        // Plain host activity; tests follow what QFSDK starts from it through shadowOf(game).
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopGame() {
        QFSDK.dispose();
        QFPaymentWayManager.dispose();
        PayTask.setNextPaid(false);
        PayecoPluginLoadingActivity.setNextPaid(false);
        UnicomWoOpenPaymentMainActivity.setNextPaid(false);
        SkyPayServer.setNextPaid(false);
        Pay.setNextPaid(false);
        HallPayReceiver.setNextPaid(false);
    }

    TelephonyManager telephony() {
        return (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    void setSimOperator(String mccMnc) {
        shadowOf(telephony()).setSimOperator(mccMnc);
    }

    void hall(String userId, String token) {
        // A bindService whose Intent equals this one (action and package) connects to the given
        // service; calling hall() again swaps user or token.
        Intent bind = new Intent(ChessHallService.ACTION).setPackage(ChessHallService.PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(ChessHallService.PACKAGE, "ChessHall"),
                new ChessHallService(userId, "小明", token, "3"));
    }

    void init(String payAbility) {
        // The launch token differs from TOKEN, which the hall service and GameServer hold.
        Intent launch = new Intent().putExtra("userid", USER_ID).putExtra("userName", "小明")
                .putExtra("token", "launch-token").putExtra("hallVersion", "3.1");
        if (payAbility != null) {
            launch.putExtra("payAbility", payAbility);
        }
        QFSDK.init(game, launch, APP_ID, APP_KEY, true);
        // Runs the main-looper tasks init queued, without moving the clock.
        idle();
    }

    static QFPay pay(int price, boolean needValidate) {
        QFPay pay = new QFPay();
        pay.productId = "101";
        pay.productName = "钻石";
        pay.price = price;
        // Fixed game order g-7, which alipayPaysTheServersOrder expects back in the result.
        pay.gameOrder = "g-7";
        pay.needValidateOrder = needValidate;
        return pay;
    }

    /** Pays through the cashier screen, as the hall's game would. */
    QFCashier openCashier(int price, boolean needValidate) {
        QFSDK.pay(pay(price, needValidate), payCallback);
        // Needs QFSDK.pay to have started the cashier from game; started is that Intent.
        Intent started = shadowOf(game).getNextStartedActivity();
        // the cashier's own start is no activity that the cashier waits on
        shadowOf(game).clearNextStartedActivities();
        return Robolectric.buildActivity(QFCashier.class, started).setup().get();
    }

    /** The way whose name shows this text, in the cashier's grid. */
    static View way(QFCashier cashier, String name) {
        ViewGroup rows = cashier.findViewById(cashier.getResId("id", "qf_payment_types"));
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                View way = row.getChildAt(i);
                TextView label = way.findViewById(cashier.getResId("id", "qf_name"));
                // The first cell whose label matches wins, enabled or not, so a test can also
                // check a disabled way's listeners.
                if (name.contentEquals(label.getText())) {
                    return way;
                }
            }
        }
        throw new AssertionError("no way " + name);
    }

    /** Starts the activity that the caller started for a result, and hands its result back. */
    static Activity answerForResult(Activity caller) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        Activity child = Robolectric.buildActivity(startedClass(started.intent), started.intent).setup().get();
        // The child's result is read right after setup, so it hands back whatever it set while
        // being created.
        shadowOf(caller).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        return child;
    }

    /** Starts the activity that the caller started. */
    static Activity startNext(Activity caller) {
        // Unlike answerForResult, no result goes back to caller.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(startedClass(intent), intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> startedClass(Intent intent) {
        try {
            // The started Intent must name an explicit component whose class is on the classpath.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the network threads work, until done holds. */
    static void await(BooleanSupplier done) {
        // With a zero step the clock stays put, so only tasks already due run; delayed work needs
        // awaitAdvancing.
        awaitAdvancing(done, Duration.ZERO);
    }

    /** Advances the main looper's clock step by step while the network threads work, until done holds. */
    static void awaitAdvancing(BooleanSupplier done, Duration step) {
        // At most 2000 tries with at least 5 ms of real sleep each, about 10 s; with a 100 ms step
        // the clock moves up to 200 s.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            // Checked after each idle, so a condition already true returns after one pass.
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    QFTransactionResult awaitResult() {
        await(() -> !results.isEmpty());
        assertEquals(1, results.size());
        return results.get(0);
    }
}
