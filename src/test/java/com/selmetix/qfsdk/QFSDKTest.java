/*
 * Tests the SDK's public calls QFSDK.init, pay, exchange, getAccountInfo and dispose under
 * Robolectric, using the helpers, the game and app objects and the shared results list from
 * GameTestBase. A test drives the SDK, then checks the cashier Intent started on the game
 * activity's shadow, or waits for a callback's result with awaitResult. GameServer holds the user
 * and coins behind each answer, and each test's status codes come from that state. Tests that need
 * an earlier state dispose the SDK first, because init keeps its state in statics.
 */
package com.selmetix.qfsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.selmetix.gameserver.GameServer;
import com.selmetix.qfsdk.payment.way.QFPaymentWayManager;
import com.selmetix.qfsdk.transaction.QFExchange;
import com.selmetix.qfsdk.transaction.QFExchangeResult;
import com.selmetix.qfsdk.transaction.QFGetAccountInfoResult;
import com.selmetix.qfsdk.transaction.QFPayResult;
import com.selmetix.qfsdk.utils.JsonUtils;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class QFSDKTest extends GameTestBase {

    @Test
    public void initTakesTheHallUserAbilitiesAndConfig() {
        // The hall JSON passed to init adds ability id 6 with pay channel 12. The last assertion
        // checks that this channel reached the payment-way manager.
        init("{\"version\":\"1.0\",\"payAbilities\":[{\"id\":6,\"name\":\"大厅币\",\"payChannelId\":12}]}");
        QFSDK.pay(pay(6, false), payCallback);

        Intent cashier = shadowOf(game).getNextStartedActivity();
        assertEquals(QFCashier.class.getName(), cashier.getComponent().getClassName());
        assertEquals(TOKEN, cashier.getStringExtra("token"));
        assertEquals("3.1", cashier.getStringExtra("hallversion"));
        // The config map handed to the cashier lists the payment ways 0 through 5.
        assertEquals("0,1,2,3,4,5", ((HashMap<?, ?>) cashier.getSerializableExtra("config")).get("payment-ways"));
        assertEquals(12, QFPaymentWayManager.getInstance(game).getPaymentWayInfos(6).get(6).getPayChannelId());
    }

    @Test
    public void payRightAfterInitWaitsForTheHall() {
        // This init is given a launch token. The cashier started after idle carries the hall's
        // TOKEN instead, so pay waited for the hall before opening the cashier.
        QFSDK.init(game, new Intent().putExtra("userid", USER_ID).putExtra("token", "launch-token"), APP_ID, APP_KEY, true);
        QFSDK.pay(pay(6, false), payCallback);
        idle();
        assertEquals(TOKEN, shadowOf(game).getNextStartedActivity().getStringExtra("token"));
        // Only one cashier is started, even though pay was called before the hall answered.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void initWithoutContextOnlyReportsIt() {
        // With a null context, init only logs an error under the tag QFSDK.
        QFSDK.init(null, new Intent(), APP_ID, APP_KEY, true);
        assertTrue(ShadowLog.getLogsForTag("QFSDK").stream()
                .anyMatch(log -> log.type == Log.ERROR && log.msg.contains("context不能为null")));
    }

    @Test
    public void cashierShowsTheProductAndItsWaysAndBackCancels() {
        init(null);
        QFCashier cashier = openCashier(6, false);

        assertEquals("钻石", ((TextView) cashier.findViewById(cashier.getResId("id", "qf_productName"))).getText().toString());
        // pay(6, false) is shown as the price 6.00.
        assertEquals("6.00", ((TextView) cashier.findViewById(cashier.getResId("id", "qf_price"))).getText().toString());
        for (String name : new String[]{"短信支付", "支付宝", "充值卡", "银行卡", "微信支付", "PP支付"}) {
            assertTrue(way(cashier, name).hasOnClickListeners());
        }
        // The WeChat row has a click listener but is INVISIBLE.
        assertEquals(View.INVISIBLE, way(cashier, "微信支付").getVisibility());

        // Back reports statusCode -2 and finishes the cashier.
        cashier.onBackClicked(null);
        assertEquals(-2, ((QFPayResult) awaitResult()).statusCode);
        assertTrue(cashier.isFinishing());
    }

    @Test
    public void payWhileOneRunsOrBeforeInitIsRefused() {
        // Before init, pay starts nothing and getAccountInfo reports -303.
        QFSDK.pay(pay(6, false), payCallback);
        assertNull(shadowOf(game).getNextStartedActivity());
        QFSDK.getAccountInfo((result, request) -> results.add(result));
        assertEquals(-303, awaitResult().statusCode);
        results.clear();

        init(null);
        QFSDK.pay(pay(6, false), payCallback);
        // A second pay while the first one runs starts no second cashier and reports no result.
        QFSDK.pay(pay(8, false), payCallback);
        assertTrue(shadowOf(game).getNextStartedActivity() != null);
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(results.isEmpty());
    }

    @Test
    public void cashierResultOfAnotherTradeIsIgnored() {
        init(null);
        QFSDK.pay(pay(6, false), payCallback);
        Intent started = shadowOf(game).getNextStartedActivity();

        QFPayResult paid = new QFPayResult(0);
        // setPackage keeps the broadcast inside the app. The tradeid "another" does not match the
        // running trade, so no result arrives.
        game.sendBroadcast(new Intent("com.selmetix.cashier.CASHIER_RESULT").setPackage(game.getPackageName())
                .putExtra("result", JsonUtils.toJson(paid)).putExtra("tradeid", "another"));
        idle();
        assertTrue(results.isEmpty());

        // The same result with the started Intent's tradeid is delivered as status 0.
        game.sendBroadcast(new Intent("com.selmetix.cashier.CASHIER_RESULT").setPackage(game.getPackageName())
                .putExtra("result", JsonUtils.toJson(paid)).putExtra("tradeid", started.getStringExtra("tradeid")));
        assertEquals(0, awaitResult().statusCode);
    }

    /**
     * Clears earlier results, sends one exchange with gameOrder g-9, and returns the single result
     * it waits for.
     */
    private QFExchangeResult exchange(String productId, int coins) {
        results.clear();
        QFExchange request = new QFExchange();
        request.productId = productId;
        request.requiredCoins = coins;
        request.gameOrder = "g-9";
        QFSDK.exchange(request, (result, req) -> results.add(result));
        return (QFExchangeResult) awaitResult();
    }

    @Test
    public void exchangeSpendsCoins() {
        init(null);
        // 30 coins are taken from the user's 100, which leaves 70.
        QFExchangeResult result = exchange("201", 30);
        assertEquals(0, result.statusCode);
        assertEquals(30, result.costCoins);
        assertEquals(70, result.remainCoins);
        assertEquals("201", result.productId);
        assertEquals("g-9", result.gameOrder);
    }

    @Test
    public void exchangeMapsTheServerAnswers() {
        init(null);
        // An empty product id, zero coins and the unknown product "sword" each give -306. Asking
        // for 101 coins when 100 are held gives -202.
        assertEquals(-306, exchange("", 30).statusCode);
        assertEquals(-306, exchange("201", 0).statusCode);
        assertEquals(-306, exchange("sword", 30).statusCode);
        assertEquals(-202, exchange("201", 101).statusCode);
        // Re-adding the user with another token gives -301. After GameServer.reset, the same call
        // gives -302.
        GameServer.addUser(USER_ID, "小明", "other-token", IMEI, 100);
        assertEquals(-301, exchange("201", 30).statusCode);
        GameServer.reset();
        assertEquals(-302, exchange("201", 30).statusCode);
    }

    @Test
    public void accountInfoComesFromTheServer() {
        init(null);
        QFSDK.getAccountInfo((result, request) -> results.add(result));
        QFGetAccountInfoResult info = (QFGetAccountInfoResult) awaitResult();
        assertEquals(0, info.statusCode);
        assertEquals(USER_ID, info.userId);
        assertEquals("小明", info.nickname);
        assertEquals(TOKEN, info.token);
        assertEquals(100, info.qfCoinCount);
        // The avatar URL ends with the hall's avatar number, 3.
        assertTrue(info.avatarUrl.endsWith("/3.png"));

        results.clear();
        GameServer.reset();
        QFSDK.getAccountInfo((result, request) -> results.add(result));
        // Once the server is reset, account info gives -307.
        assertEquals(-307, awaitResult().statusCode);
    }

    @Test
    public void lostHallWithoutUserFindsTheUserByImei() throws Exception {
        // sUserid is a private static field, so it is read by reflection.
        Field userId = QFSDK.class.getDeclaredField("sUserid");
        userId.setAccessible(true);
        // Both "0" and null from the hall count as no user.
        for (String hallUser : new String[]{"0", null}) {
            // dispose comes first, so that each round's init binds the hall again.
            QFSDK.dispose();
            hall(hallUser, "");
            init(null);
            assertEquals(hallUser, readField(userId));
            // Disconnecting the first bound hall connection makes the SDK look the user up by
            // IMEI. The test waits until sUserid becomes USER_ID.
            ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
            connection.onServiceDisconnected(new ComponentName("com.selmetix.chesshall", "ChessHall"));
            await(() -> USER_ID.equals(readField(userId)));
        }
    }

    /**
     * The field is static, so get takes null. The checked exception becomes an AssertionError, so
     * the lambda passed to await declares nothing.
     */
    private static Object readField(Field field) {
        try {
            return field.get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void disposeLetsInitRunAgain() {
        init(null);
        QFSDK.dispose();
        // dispose unbinds every service, and a later pay starts no cashier.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        QFSDK.pay(pay(6, false), payCallback);
        assertNull(shadowOf(game).getNextStartedActivity());

        // After dispose, init works again: the cashier opens, back gives -2 and the hall is bound
        // once more.
        init(null);
        QFCashier cashier = openCashier(6, false);
        cashier.onBackClicked(null);
        assertEquals(-2, awaitResult().statusCode);
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
