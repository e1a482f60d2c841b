/*
 * Runs one game session under Robolectric: it gives the phone an IMEI and SIM, starts GameServer
 * with app game01 and user 1001, binds ChessHallService, then launches GameActivity so QFSDK.init
 * reads the hall's launch extras. It then pays for each chosen way, exchanges coins and reads the
 * account. Each SDK callback writes the shared result field, and device() drives the phone until a
 * condition on that field or on the screens stack holds. device() follows what the top of screens
 * starts, so GameActivity is pushed before its first call.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selmetix.chesshall.ChessHallService;
import com.selmetix.chesshall.HallPayReceiver;
import com.selmetix.gameserver.GameServer;
import com.selmetix.qfpay.R;
import com.selmetix.qfsdk.QFCashier;
import com.selmetix.qfsdk.QFPrepaidCardActivity;
import com.selmetix.qfsdk.QFSDK;
import com.selmetix.qfsdk.transaction.QFExchange;
import com.selmetix.qfsdk.transaction.QFPay;
import com.selmetix.qfsdk.transaction.QFTransactionResult;
import com.selmetix.qfsdk.utils.JsonUtils;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dialog.CustomStyleDialog;

/**
 * A game that the hall launches, on a phone under Robolectric, with the hall and the game server of stubs/.
 * It starts QFSDK, pays (the user picks the way on the cashier), exchanges coins and reads the account.
 * Run: mvn -q -Pexample test [-Dway=all|sms|alipay|card|bank|wechat|pp|hall|quick] [-Dproduct=101]
 * [-Dprice=6] [-Dcard=…] [-Dpassword=…] [-Dcoins=30] [-Dsim=46001] [-Dvalidate=false]
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    static final String APP_ID = "game01";
    static final String APP_KEY = "secret01";
    /**
     * WAYS[i] is tapped in the cashier by the label WAY_NAMES[i], e.g. "card" at index 2 → "充值卡";
     * "quick" at index 7 has no label.
     */
    static final List<String> WAYS = Arrays.asList("sms", "alipay", "card", "bank", "wechat", "pp", "hall", "quick");
    static final String[] WAY_NAMES = {"短信支付", "支付宝", "充值卡", "银行卡", "微信支付", "PP支付", "大厅币"};

    /** The game: it starts the SDK with the Intent that the hall launched it with. */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            QFSDK.init(this, getIntent(), APP_ID, APP_KEY, true);
        }
    }

    /**
     * Activities on the phone, top first; device() follows what the top one starts and pops
     * finished ones, but never the bottom GameActivity.
     */
    private final Deque<Activity> screens = new ArrayDeque<>();
    /**
     * Set by each SDK callback and reset to null before each call, so an earlier answer can't end
     * the next wait.
     */
    private QFTransactionResult result;
    /**
     * True once the cashier's loading dialog has been seen after the last tap; with it, the wait
     * can end when the dialog goes away although no result came.
     */
    private boolean loadingSeen;
    private boolean waysShown;

    @Test
    public void play() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With the permission and device id set, getDeviceId returns 860000000000001, the same
        // IMEI that GameServer.addUser is given.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(phone).setDeviceId("860000000000001");
        shadowOf(phone).setSimOperator(System.getProperty("sim", "46001"));

        GameServer.start();
        GameServer.addApp(APP_ID, APP_KEY);
        GameServer.addUser("1001", "小明", "tok-1001", "860000000000001", 100);
        // A bindService whose Intent equals this one (hall action and package) connects to this
        // ChessHallService for user 1001.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ChessHallService.ACTION).setPackage(ChessHallService.PACKAGE),
                new ComponentName(ChessHallService.PACKAGE, "ChessHall"),
                new ChessHallService("1001", "小明", "tok-1001", "3"));
        app.registerReceiver(new HallPayReceiver(), new IntentFilter(HallPayReceiver.ACTION_PAY_REQUEST));

        // The payAbility JSON offers a single ability, 大厅币 with id 6 and payChannelId 12, the
        // label that pay("hall") looks for.
        Intent launch = new Intent().putExtra("userid", "1001").putExtra("userName", "小明")
                .putExtra("token", "tok-1001").putExtra("hallVersion", "3.1")
                .putExtra("payAbility", "{\"version\":\"1.0\",\"payAbilities\":[{\"id\":6,\"name\":\"大厅币\",\"payChannelId\":12}]}");
        screens.push(Robolectric.buildActivity(GameActivity.class, launch).setup().get());
        // A condition that never holds makes device() use its whole budget: 1 second is 10 steps
        // of 100 ms, letting init's queued work run.
        device(() -> false, 1);
        System.out.println("init: QFSDK started by hall user 1001 (小明), SIM " + phone.getSimOperator());

        String way = System.getProperty("way", "all");
        // -Dway=all pays with every entry of WAYS in order; any other value pays once with that
        // name, even one outside WAYS.
        for (String each : way.equals("all") ? WAYS : Arrays.asList(way)) {
            pay(each);
        }

        QFExchange exchange = new QFExchange();
        exchange.productId = System.getProperty("product", "101");
        exchange.requiredCoins = Integer.parseInt(System.getProperty("coins", "30"));
        exchange.gameOrder = "exchange-1";
        result = null;
        QFSDK.exchange(exchange, (r, request) -> result = r);
        device(() -> result != null, 30);
        System.out.println("exchange " + exchange.requiredCoins + " coins: " + JsonUtils.toJson(result));

        result = null;
        QFSDK.getAccountInfo((r, request) -> result = r);
        device(() -> result != null, 30);
        System.out.println("account info: " + JsonUtils.toJson(result));
        QFSDK.dispose();
    }

    private void pay(String way) {
        QFPay pay = new QFPay();
        pay.productId = System.getProperty("product", "101");
        pay.productName = "钻石";
        pay.price = Integer.parseInt(System.getProperty("price", "6"));
        pay.gameOrder = "order-" + way;
        pay.needValidateOrder = Boolean.parseBoolean(System.getProperty("validate", "false"));
        pay.isQuickPay = way.equals("quick");
        result = null;
        QFSDK.pay(pay, (r, request) -> result = r);
        // Ends as soon as the SDK answers or device() has pushed a QFCashier on top; 10 s at most.
        device(() -> result != null || screens.peek() instanceof QFCashier, 10);

        if (screens.peek() instanceof QFCashier) {
            QFCashier cashier = (QFCashier) screens.peek();
            System.out.println("cashier: " + text(cashier, R.id.qf_productName) + " " + text(cashier, R.id.qf_price));
            // An unknown way has index -1 and "quick" has index 7, not below WAY_NAMES.length, so
            // both pass a null name and showWays finds nothing.
            int index = WAYS.indexOf(way);
            View chosen = showWays(cashier, index >= 0 && index < WAY_NAMES.length ? WAY_NAMES[index] : null, !waysShown);
            waysShown = true;
            if (chosen != null) {
                // Cleared before the tap so only a loading dialog raised by this tap counts.
                loadingSeen = false;
                chosen.performClick();
                // Stops on a result, on the cashier closing, or when loading came and went with
                // the cashier still open, as when a way is cancelled; up to 120 s.
                device(() -> result != null || cashier.isFinishing() || (loadingSeen && !loading(cashier)), 120);
            }
            // Back on an open cashier ends the payment so the wait below gets a result;
            // PaymentWaysTest expects -2 from Back.
            if (!cashier.isFinishing()) {
                System.out.println("  the cashier is still open: Back");
                cashier.onBackClicked(null);
            }
        }
        device(() -> result != null, 120);
        System.out.println("pay " + way + ": " + JsonUtils.toJson(result));
    }

    /** Prints the cashier's ways if asked, and gives the one with this name. */
    private static View showWays(QFCashier cashier, String name, boolean print) {
        View chosen = null;
        ViewGroup rows = cashier.findViewById(R.id.qf_payment_types);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                View way = row.getChildAt(i);
                String label = text(way, R.id.qf_name);
                if (print) {
                    System.out.println("  way " + label + (way.hasOnClickListeners() ? "" : " (disabled)"));
                }
                // A null name never equals a label; if two enabled cells share the name, the last
                // one wins.
                if (label.equals(name) && way.hasOnClickListeners()) {
                    chosen = way;
                }
            }
        }
        return chosen;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static boolean loading(Activity activity) {
        return activity.getFragmentManager().findFragmentByTag("LOADING_DIALOG") != null;
    }

    /**
     * The phone: its clock and looper, the network, each activity that is started (with its result
     * handed back to the one below it) and the user's taps on the card form and the SMS dialog.
     */
    private void device(BooleanSupplier done, int seconds) {
        // Each step moves the main looper's clock 100 ms, so seconds*10 steps cover that many
        // simulated seconds, e.g. 120 → 1200 steps; done is checked before every step, so a
        // condition true at entry runs none.
        for (int step = 0; step < seconds * 10 && !done.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Activity top = screens.peek();
            // getNext… removes the Intent from the top screen's queue, so each start is handled
            // once; a for-result record exists only for a startActivityForResult.
            Intent started = shadowOf(top).getNextStartedActivity();
            if (started != null) {
                ShadowActivity.IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
                Activity screen = Robolectric.buildActivity(activityClass(started), started).setup().get();
                if (screen instanceof QFPrepaidCardActivity) {
                    // The card form is filled and submitted before its result is read below, so
                    // the cashier gets the card's answer.
                    fillCard((QFPrepaidCardActivity) screen);
                }
                if (forResult != null) {
                    // The result code and Intent are read right after creation and handed to the
                    // caller, as the system would on the child's finish.
                    shadowOf(top).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
                }
                if (!screen.isFinishing()) {
                    screens.push(screen);
                }
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The SMS confirm dialog is confirmed on any step it is showing, its text printed
            // first.
            if (dialog instanceof CustomStyleDialog && dialog.isShowing()) {
                System.out.println("  SMS dialog: " + text(dialog.getWindow().getDecorView(), R.id.ehoo_vid_content) + " → 确定");
                dialog.findViewById(R.id.ehoo_vid_button_positive).performClick();
            }
            // |= keeps the flag true once seen; only pay() clears it, before a tap.
            loadingSeen |= loading(screens.peek());
            // Pops every finished screen on top but keeps the bottom one, so peek() never returns
            // null.
            while (screens.size() > 1 && screens.peek().isFinishing()) {
                screens.pop();
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void fillCard(QFPrepaidCardActivity card) {
        // The card lengths of the SIM's operator: China Mobile 17 and 18, China Unicom 15 and 19, China Telecom 19 and 18
        String sim = System.getProperty("sim", "46001");
        // Worked cases: 46001 → 15-digit number and 19-digit password; 46003 → 19-digit number and
        // 18-digit password; any other code → 17-digit number and 18-digit password; -Dcard and
        // -Dpassword override.
        boolean unicom = Arrays.asList("46001", "46006", "46009").contains(sim);
        boolean telecom = Arrays.asList("46003", "46005", "46011").contains(sim);
        String number = System.getProperty("card", unicom ? "123456789012345" : telecom ? "1234567890123456789" : "12345678901234567");
        String password = System.getProperty("password", unicom ? "1234567890123456789" : "123456789012345678");
        ((EditText) card.findViewById(R.id.qf_ppc_no)).setText(number);
        ((EditText) card.findViewById(R.id.qf_ppc_pwd)).setText(password);
        // An accepted form finishes itself; a refused one stays open and shows a toast.
        card.onPayClicked(null);
        if (card.isFinishing()) {
            System.out.println("  card form: " + number + " sent");
        } else {
            System.out.println("  card form: " + number + " refused: " + ShadowToast.getTextOfLatestToast());
            card.onBackClicked(null);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
