/*
 * Checks each payment way end to end through QFSDK: a test inits the SDK, opens the cashier or
 * makes a quick pay, taps a way by its label and checks the callback's status, the cashier's
 * state, toasts and dialogs. A library's setNextPaid(true) makes its next payment succeed; tests
 * that leave it false check what happens when the way does not pay. SMS tests pick their route by
 * SIM operator code, 46001 by default, 46000 or 46003, set before init or before the tap.
 */
package com.selmetix.qfsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.ehoo.app.Pay;
import com.payeco.android.plugin.PayecoPluginLoadingActivity;
import com.selmetix.chesshall.HallPayReceiver;
import com.selmetix.gameserver.GameServer;
import com.selmetix.qfpay.R;
import com.selmetix.qfsdk.payment.channel.QFPayeco;
import com.selmetix.qfsdk.transaction.QFPay;
import com.selmetix.qfsdk.transaction.QFPayResult;
import com.skymobi.pay.sdk.SkyPayServer;
import com.unicom.woopenchannelpayment.UnicomWoOpenPaymentMainActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import dialog.CustomStyleDialog;

public class PaymentWaysTest extends GameTestBase {

    private QFPayResult payResult() {
        return (QFPayResult) awaitResult();
    }

    /** The cashier's loading dialog shows while a payment runs, and goes when the way answers. */
    private static boolean loading(QFCashier cashier) {
        return cashier.getFragmentManager().findFragmentByTag("LOADING_DIALOG") != null;
    }

    @Test
    public void alipayPaysTheServersOrder() {
        init(null);
        QFCashier cashier = openCashier(6, false);
        PayTask.setNextPaid(true);
        way(cashier, "支付宝").performClick();

        QFPayResult result = payResult();
        assertEquals(0, result.statusCode);
        // Order ids from GameServer begin with "QF", and the game's order g-7 comes back
        // unchanged.
        assertTrue(result.orderId.startsWith("QF"));
        assertEquals("g-7", result.gameOrder);
        assertTrue(cashier.isFinishing());
    }

    @Test
    public void alipayCancelKeepsTheCashierOpen() {
        init(null);
        QFCashier cashier = openCashier(6, false);
        way(cashier, "支付宝").performClick();
        // Waits for the cashier's log line about PayTask's answer when it was not set to pay;
        // there is no callback to wait on.
        await(() -> ShadowLog.getLogsForTag("QFCashier").stream().anyMatch(log -> log.msg.equals("resultStatus = 6001")));
        // After the cancel the loading dialog is gone, no callback came and the cashier stays open
        // for another way.
        assertTrue(!loading(cashier));
        assertTrue(results.isEmpty());
        assertTrue(!cashier.isFinishing());
    }

    /** Opens the card screen from the cashier and types the card in, as the user would. */
    private QFPrepaidCardActivity fillPrepaidCard(QFCashier cashier, String number, String password) {
        way(cashier, "充值卡").performClick();
        // peek leaves the for-result record queued, so submitPrepaidCard can take it after the
        // card is submitted.
        Intent intent = shadowOf(cashier).peekNextStartedActivityForResult().intent;
        QFPrepaidCardActivity card = Robolectric.buildActivity(QFPrepaidCardActivity.class, intent).setup().get();
        ((EditText) card.findViewById(R.id.qf_ppc_no)).setText(number);
        ((EditText) card.findViewById(R.id.qf_ppc_pwd)).setText(password);
        return card;
    }

    private void submitPrepaidCard(QFCashier cashier, QFPrepaidCardActivity card) {
        card.onPayClicked(null);
        // Hands the card screen's result to the cashier, as the system would when the form
        // finishes.
        shadowOf(cashier).receiveResult(shadowOf(cashier).getNextStartedActivityForResult().intent,
                shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
    }

    @Test
    public void prepaidCardPaysOnceTheServerConfirms() {
        init(null);
        // Order validation is on here; whether a result comes depends on GameServer.setNextPaid,
        // set here and left unset in the next test.
        QFCashier cashier = openCashier(6, true);
        // A 15-digit number and 19-digit password, accepted for the default SIM 46001.
        QFPrepaidCardActivity card = fillPrepaidCard(cashier, "123456789012345", "1234567890123456789");
        GameServer.setNextPaid(true);
        submitPrepaidCard(cashier, card);

        // A 100 ms step lets delayed main-looper work run; with await the clock would not move.
        awaitAdvancing(() -> !results.isEmpty(), Duration.ofMillis(100));
        QFPayResult result = (QFPayResult) results.get(0);
        assertEquals(0, result.statusCode);
        // The result reports 20 although the order asked 6.
        assertEquals(20, result.price);
    }

    @Test
    public void prepaidCardChecksBackOffThenTimeOut() {
        init(null);
        QFCashier cashier = openCashier(6, true);
        submitPrepaidCard(cashier, fillPrepaidCard(cashier, "123456789012345", "1234567890123456789"));

        awaitAdvancing(() -> !results.isEmpty(), Duration.ofMillis(100));
        // GameServer never confirms, so the checks go on as simulated time moves until the result
        // is -201 with the timeout toast.
        assertEquals(-201, results.get(0).statusCode);
        assertEquals("对单超时,交易未确认！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void prepaidCardScreenChecksTheCard() {
        init(null);
        QFCashier cashier = openCashier(6, false);
        QFPrepaidCardActivity card = fillPrepaidCard(cashier, "", "");
        // Rows are number, password, expected toast. Row 2 has no password yet gets the
        // number-length toast, so number length is checked before the password; row 3 shows a lone
        // space counts as no password.
        String[][] cases = {
                {"", "", "请输入充值卡卡号"},
                {"12345678901234567", "", "充值卡卡号长度不正确"},
                {"123456789012345", " ", "请输入充值卡密码"},
                {"123456789012345", "123456789012345678", "充值卡密码长度不正确"},
        };
        for (String[] c : cases) {
            ((EditText) card.findViewById(R.id.qf_ppc_no)).setText(c[0]);
            ((EditText) card.findViewById(R.id.qf_ppc_pwd)).setText(c[1]);
            card.onPayClicked(null);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            // A refused card keeps the form open, so the loop reuses it.
            assertTrue(!card.isFinishing());
        }

        // China Mobile's card: 17 digits, 18 of password, its own price list
        card.findViewById(R.id.text_cmcc).performClick();
        assertTrue(card.findViewById(R.id.text_cmcc).isSelected());
        ((EditText) card.findViewById(R.id.qf_ppc_no)).setText("12345678901234567");
        ((EditText) card.findViewById(R.id.qf_ppc_pwd)).setText("123456789012345678");
        card.onPayClicked(null);
        // After the tab switch the 17-digit number refused above passes, and the result Intent
        // carries ppc_type 0 and ppc_price 10.
        assertEquals(0, shadowOf(card).getResultIntent().getIntExtra("ppc_type", -1));
        assertEquals(10, shadowOf(card).getResultIntent().getIntExtra("ppc_price", 0));
    }

    @Test
    public void bankCardAnswersThroughThePayecoBroadcast() {
        init(null);
        QFCashier cashier = openCashier(6, false);
        way(cashier, "银行卡").performClick();
        await(() -> shadowOf(cashier).peekNextStartedActivity() != null);
        // While the plugin runs, the loading dialog stays up.
        assertTrue(loading(cashier));
        // only this app's own broadcasts may answer for the plugin
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver
                instanceof QFPayeco.PayecoBroadcastReceiver && (r.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
        // Running the plugin activity unpaid clears the loading dialog without a callback, so the
        // cashier can be used again.
        startNext(cashier);
        idle();
        assertTrue(!loading(cashier));
        assertTrue(results.isEmpty());

        PayecoPluginLoadingActivity.setNextPaid(true);
        way(cashier, "银行卡").performClick();
        await(() -> shadowOf(cashier).peekNextStartedActivity() != null);
        startNext(cashier);
        assertEquals(0, payResult().statusCode);
    }

    @Test
    public void hallWaysAskTheHall() {
        init("{\"version\":\"1.0\",\"payAbilities\":[{\"id\":6,\"name\":\"大厅币\",\"payChannelId\":12}]}");
        QFCashier cashier = openCashier(6, false);
        // The hall answers 微信支付 unpaid: the loading dialog clears and no callback comes.
        way(cashier, "微信支付").performClick();
        await(() -> !loading(cashier));
        assertTrue(results.isEmpty());

        HallPayReceiver.setNextPaid(true);
        way(cashier, "大厅币").performClick();
        assertEquals(0, payResult().statusCode);
    }

    @Test
    public void smsThroughUnicomWo() {
        init(null);
        QFCashier cashier = openCashier(6, false);
        way(cashier, "短信支付").performClick();
        // With the default SIM 46001 the SMS tap starts an activity for result from the cashier.
        await(() -> shadowOf(cashier).peekNextStartedActivityForResult() != null);
        // the user backs out of the Wo screen, which then gives no result Intent
        shadowOf(cashier).receiveResult(shadowOf(cashier).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(!loading(cashier));
        assertTrue(results.isEmpty());

        UnicomWoOpenPaymentMainActivity.setNextPaid(true);
        way(cashier, "短信支付").performClick();
        await(() -> shadowOf(cashier).peekNextStartedActivityForResult() != null);
        // Runs the started activity, now set to pay, and hands its result back.
        answerForResult(cashier);
        assertEquals(0, payResult().statusCode);
    }

    @Test
    public void smsThroughSkymobi() {
        setSimOperator("46000");
        init(null);
        QFCashier cashier = openCashier(6, false);
        // With SIM 46000 and SkyPayServer set to pay, one tap is enough for status 0; the test
        // drives no activity.
        SkyPayServer.setNextPaid(true);
        way(cashier, "短信支付").performClick();
        assertEquals(0, payResult().statusCode);
    }

    @Test
    public void ehooFailureFallsBackToAlipay() {
        setSimOperator("46003");
        init(null);
        QFCashier cashier = openCashier(6, false);
        way(cashier, "短信支付").performClick();
        // Waits for the confirm dialog that the SMS route of SIM 46003 shows; its title is 短信支付确认.
        await(() -> ShadowDialog.getLatestDialog() instanceof CustomStyleDialog);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("短信支付确认", ((TextView) confirm.findViewById(R.id.ehoo_vid_title)).getText().toString());

        // Pay stays unpaid here, so confirming fails; the toast announces the switch and status 0
        // comes with PayTask set to pay.
        PayTask.setNextPaid(true);
        confirm.findViewById(R.id.ehoo_vid_button_positive).performClick();
        assertEquals("当前短信支付失败,正在切换到支付宝，请放心支付！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, payResult().statusCode);
    }

    @Test
    public void ehooPaysOnConfirm() {
        setSimOperator("46003");
        init(null);
        QFCashier cashier = openCashier(6, false);
        Pay.setNextPaid(true);
        way(cashier, "短信支付").performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof CustomStyleDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.ehoo_vid_button_positive).performClick();
        assertEquals(0, payResult().statusCode);
    }

    @Test
    public void smsNeedsAReadySimOfAKnownOperator() {
        init(null);
        QFCashier cashier = openCashier(6, false);
        // The SIM changes after the cashier opened, so the check happens at tap time: code 31026
        // gets a toast, nothing starts and no callback comes.
        setSimOperator("31026");
        way(cashier, "短信支付").performClick();
        assertEquals("无法识别SIM卡的运营商", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(cashier).peekNextStartedActivity());

        // With no ready SIM the tap ends the payment at -213 and closes the cashier.
        shadowOf(telephony()).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        way(cashier, "短信支付").performClick();
        assertEquals(-213, payResult().statusCode);
        assertTrue(cashier.isFinishing());
    }

    @Test
    public void quickSmsPaysWithoutTheCashier() {
        init(null);
        UnicomWoOpenPaymentMainActivity.setNextPaid(true);
        QFPay quick = pay(6, false);
        quick.isQuickPay = true;
        QFSDK.pay(quick, payCallback);
        // The quick pay starts its activity from game with no cashier in between; that activity
        // then starts its own for-result child.
        await(() -> shadowOf(game).peekNextStartedActivity() != null);
        Activity wo = startNext(game);
        assertNotNull(answerForResult(wo));
        assertEquals(0, payResult().statusCode);
        assertTrue(wo.isFinishing());
    }

    @Test
    public void quickSmsCancelReachesTheGame() {
        init(null);
        QFPay quick = pay(6, false);
        quick.isQuickPay = true;
        // With SIM 46000 the quick pay answers -2 without the test driving any activity.
        setSimOperator("46000");
        QFSDK.pay(quick, payCallback);
        assertEquals(-2, payResult().statusCode);

        results.clear();
        setSimOperator("46001");
        QFSDK.pay(quick, payCallback);
        await(() -> shadowOf(game).peekNextStartedActivity() != null);
        // With the Wo activity unpaid the game still gets -2.
        answerForResult(startNext(game));
        assertEquals(-2, payResult().statusCode);

        // the user backs out of the Wo screen, which then gives no result Intent
        results.clear();
        // Drops the earlier pay's recorded start so the peek below sees only this pay's activity.
        shadowOf(game).clearNextStartedActivities();
        QFSDK.pay(quick, payCallback);
        await(() -> shadowOf(game).peekNextStartedActivity() != null);
        Activity wo = startNext(game);
        // A cancel with no Intent also reaches the game as -2.
        shadowOf(wo).receiveResult(shadowOf(wo).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(-2, payResult().statusCode);
    }

    @Test
    public void quickSmsAtAnotherPriceOpensTheCashier() {
        init(null);
        QFPay quick = pay(5, false);
        quick.isQuickPay = true;
        shadowOf(telephony()).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // At price 5 with no SIM the quick pay opens the cashier, with 短信支付 shown but disabled;
        // Back then reports -2.
        QFSDK.pay(quick, payCallback);
        QFCashier cashier = (QFCashier) startNext(game);
        assertTrue(results.isEmpty());
        assertTrue(!way(cashier, "短信支付").hasOnClickListeners());

        cashier.onBackClicked(null);
        assertEquals(-2, payResult().statusCode);
    }

    /**
     * Opens a new cashier, taps 支付宝 and returns the failure status; each failure must also close
     * the cashier.
     */
    private int alipayFailure(int price) {
        results.clear();
        QFCashier cashier = openCashier(price, false);
        way(cashier, "支付宝").performClick();
        int status = payResult().statusCode;
        assertTrue(cashier.isFinishing());
        return status;
    }

    @Test
    public void orderRefusalsEndThePayment() {
        init(null);
        // Price 0 is refused with -203 and the order toast.
        assertEquals(-203, alipayFailure(0));
        assertEquals("生成订单失败！", ShadowToast.getTextOfLatestToast());
        // With user 1001 re-added under another token, the same pay gives -301.
        GameServer.addUser(USER_ID, "小明", "other-token", IMEI, 100);
        assertEquals(-301, alipayFailure(6));
        // After GameServer.reset the same pay gives -302.
        GameServer.reset();
        assertEquals(-302, alipayFailure(6));
    }
}
