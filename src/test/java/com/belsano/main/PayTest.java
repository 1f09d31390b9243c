/*
 * Tests the demo's pay flow against the server. The pay button makes an order, the methods dialog
 * offers Alipay and WeChat pages that PageDriver follows, and the outcome is read from dialogs,
 * toasts, the demo log and the server's recorded requests. Server settings switch the pay methods,
 * the real-name check at pay, and whether the order answer carries an sdk order id. The static
 * test amount and debug mode are reset after every test so one test's change cannot reach later
 * ones.
 */
package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.callevik.backend.StandInServer;
import com.callevik.demo.DemoRobolectric;
import com.callevik.demo.PageDriver;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Pay from the demo's pay button, with the real-name check at pay and customer service from there. */
public class PayTest extends DemoRobolectric {

    @After
    public void restoreSettings() {
        // Resets to 0 and false; the amount test sets both.
        ConstSDK.TEST_AMOUNT_CP = 0;
        ConstNB.IS_DEBUG_MODEL = false;
    }

    /**
     * Writes the amount into the demo's field and taps pay; an empty field orders 600 with goods
     * 123, as the tests below check.
     */
    private void pay(String amount) {
        ((TextView) activity.findViewById(id("nb_pay_et"))).setText(amount);
        tap("payButton");
    }

    /** The latest dialog still showing that holds the view. */
    private Dialog showing(String idName) {
        // ShadowDialog lists dialogs that may already be closed, so each is checked with
        // isShowing, scanning from newest to oldest so the latest holder of the view wins.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id(idName)) != null) return shown.get(i);
        }
        // Returns null when no showing dialog holds the view, which tests use to assert that a
        // screen is gone.
        return null;
    }

    private Dialog methods() {
        // The methods dialog is recognised by its submit button.
        waitFor("pay methods", () -> showing("nbpay_submit") != null);
        return showing("nbpay_submit");
    }

    private String followPage() {
        // Follows the link on the open pay page and returns the URL, whose ending tells success
        // from failure.
        return PageDriver.follow((WebView) showing("nbpay_webview").findViewById(id("nbpay_webview")));
    }

    private StandInServer.Order order() {
        // Returns the first order the map yields, which is only meaningful while a single order
        // exists.
        return server.orders.values().iterator().next();
    }

    private void choose(Dialog methods, int position) {
        ListView list = methods.findViewById(id("pay_method"));
        // Clicks the row view at that position; row 0 is the default and row 1 carries the WeChat
        // icon.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    private RadioButton radio(ListView list, int position) {
        return list.getChildAt(position).findViewById(id("pay_method_radio"));
    }

    @Test
    public void payBeforeLoginShowsTheToastAndSendsNoOrder() {
        startAgreed();
        // Before login the tap only shows the toast, and no order request reaches the server.
        pay("");
        assertEquals("请先登录帐号", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.requests("/pay/order"));
    }

    @Test
    public void alipayPaidShowsTheSuccessScreenAndReports300() {
        startLoggedIn("payer1");
        pay("12");
        Dialog methods = methods();
        // Typing 12 orders 1200 with goods_id 12, and the dialog shows 1200 and 12.00, so the
        // typed yuan become hundredths in the order.
        assertEquals("1200", server.lastRequest.get("/pay/order").get("order_amount"));
        assertEquals("12", server.lastRequest.get("/pay/order").get("goods_id"));
        assertTrue(text(methods).contains("1200灵石|金额：|12.00元|"));
        ListView list = methods.findViewById(id("pay_method"));
        ImageView icon = list.getChildAt(1).findViewById(id("pay_method_img"));
        // Row 1's icon is checked by the drawable resource it was created from.
        assertEquals(activity.getResources().getIdentifier("nb_pay_icon_weixin", "drawable", activity.getPackageName()),
                shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(radio(list, 0).isChecked());

        // Marking the order paid before submit makes the page's link end in _success.
        server.markPaid(order().id);
        tap(methods, "nbpay_submit");
        // The Alipay page loads API_HOST followed by /pf/alipay-new/ with this order's sdk order
        // id as the first query parameter.
        assertTrue(shadowOf((WebView) showing("nbpay_webview").findViewById(id("nbpay_webview"))).getLastLoadedUrl()
                .startsWith(SETTINGS.getProperty("API_HOST") + "/pf/alipay-new/?sdk_order_id=" + order().id));
        assertTrue(followPage().endsWith("_success"));
        idle();
        assertTrue(text(methods).contains("充值成功"));
        // Success logs the cp order id the server stored for the order.
        assertTrue(log().contains("支付成功：{cpOrderId=" + order().cpOrderId + "}"));
        tap(methods, "nbpay_finish_btn");
        assertFalse(methods.isShowing());
    }

    @Test
    public void alipayUnpaidReturnsToTheMethodsAndClosingReports301ThenTheNextPayOpens() {
        startLoggedIn("payer2");
        pay("");
        Dialog methods = methods();
        assertEquals("600", server.lastRequest.get("/pay/order").get("order_amount"));
        assertEquals("123", server.lastRequest.get("/pay/order").get("goods_id"));
        // A second tap while the methods dialog is open only toasts that a payment is already in
        // progress.
        pay("");
        assertEquals("支付正在进行", ShadowToast.getTextOfLatestToast());

        tap(methods, "nbpay_submit");
        // For an unpaid order the link ends in _fail, the page closes and the methods dialog
        // returns with its pay button.
        assertTrue(followPage().endsWith("_fail"));
        idle();
        assertEquals(null, showing("nbpay_webview"));
        assertTrue(methods.isShowing() && text(methods).contains("立即支付"));
        tap(methods, "nbpay_close");
        // Closing the methods dialog logs the failure.
        assertTrue(log().contains("支付失败："));

        pay("");
        // The next pay opens a new methods dialog and sends a second order.
        assertNotSame(methods, methods());
        assertEquals(2, server.requests("/pay/order"));
    }

    @Test
    public void weixinPageOpensWithTheMerchantRefererAndPays() {
        startLoggedIn("payer3");
        pay("3");
        Dialog methods = methods();
        choose(methods, 1);
        ListView list = methods.findViewById(id("pay_method"));
        assertFalse(radio(list, 0).isChecked());
        assertTrue(radio(list, 1).isChecked());
        server.markPaid(order().id);
        tap(methods, "nbpay_submit");
        waitFor("weixin page", () -> showing("nbpay_webview") != null);
        assertEquals(order().id, server.lastRequest.get("/pf/weixin/order-info").get("sdk_order_id"));
        assertTrue(followPage().endsWith("_success"));
        idle();
        assertTrue(text(methods).contains("充值成功"));
        assertTrue(log().contains("支付成功：{cpOrderId="));
    }

    @Test
    public void channelPayAnswers301ForPfAndForAnEmptyMethodList() {
        startLoggedIn("payer4");
        // With pf as the only method, submit closes the dialog, shows the unsupported-method toast
        // and logs a failure.
        server.settings.put("pay_methods", "pf");
        pay("");
        Dialog methods = methods();
        tap(methods, "nbpay_submit");
        assertFalse(methods.isShowing());
        assertTrue(ShadowToast.showedToast("暂不支持此支付方式，请联系客服."));
        assertTrue(log().contains("支付失败："));

        // Clears the demo log so the next failure line can only come from the empty-list case.
        activity.mLogTextView.setText("");
        // With an empty method list no methods dialog opens and the failure is logged directly,
        // yet a further pay still sends a third order.
        server.settings.put("pay_methods", "");
        pay("");
        waitFor("channel answer", () -> log().contains("支付失败："));
        assertEquals(null, showing("nbpay_submit"));
        pay("");
        waitFor("next order", () -> server.requests("/pay/order") == 3);
    }

    @Test
    public void realNameAtPayCanBeSkippedWhenAskedAndMustBeSubmittedWhenForced() {
        startLoggedIn("payer5");
        // 1 asks for the real name but allows cancel, after which the methods dialog still opens.
        server.settings.put("pay_real_auth", "1");
        pay("");
        waitFor("real-name form", () -> showing("et_number") != null);
        tap(showing("et_number"), "btn_cancel");
        tap(methods(), "nbpay_close");

        // 2 forces it: the cancel button is hidden, and the methods dialog appears only after name
        // and id number are submitted, which marks the account real-named.
        server.settings.put("pay_real_auth", "2");
        pay("");
        // Waits for the second order and the form together, so the form found is the one for this
        // order.
        waitFor("forced real-name form", () -> server.requests("/pay/order") == 2 && showing("et_number") != null);
        Dialog form = showing("et_number");
        assertFalse(form.findViewById(id("btn_cancel")).isShown());
        type(form, "et_name", "张三");
        type(form, "et_number", "11010519491231002X");
        tap(form, "btn_determine");
        methods();
        assertFalse(form.isShowing());
        assertTrue(server.accounts.get("payer5").realNamed);
    }

    @Test
    public void customerServiceLinkOnThePayScreenOpensKfGo() {
        startLoggedIn("payer6");
        pay("");
        TextView kf = methods().findViewById(id("tv_kf"));
        // The customer-service link is a ClickableSpan in tv_kf; clicking the first one starts a
        // VIEW intent to API_HOST /kf/go carrying the player's uid.
        ClickableSpan[] spans = ((Spanned) kf.getText()).getSpans(0, kf.length(), ClickableSpan.class);
        spans[0].onClick(kf);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString().startsWith(SETTINGS.getProperty("API_HOST") + "/kf/go?"));
        assertTrue(opened.getDataString().contains("uid=" + server.accounts.get("payer6").uid));
    }

    @Test
    public void testAmountAndDebugModeReplaceTheOrderAmount() {
        startLoggedIn("payer7");
        // A test amount of 50 replaces the order amount with 50.
        ConstSDK.TEST_AMOUNT_CP = 50;
        pay("");
        tap(methods(), "nbpay_close");
        assertEquals("50", server.lastRequest.get("/pay/order").get("order_amount"));

        // The test amount is still 50 here, yet debug mode orders 1, so debug mode takes
        // precedence.
        ConstNB.IS_DEBUG_MODEL = true;
        pay("");
        methods();
        assertEquals("1", server.lastRequest.get("/pay/order").get("order_amount"));
    }

    @Test
    public void orderAnswerWithoutSdkOrderIdReports301() {
        startLoggedIn("payer8");
        // 0 makes the order answer come back without an sdk order id, so the failure is logged and
        // no methods dialog opens; with 1 the next pay opens it.
        server.settings.put("pay_order_id", "0");
        pay("");
        waitFor("pay result", () -> log().contains("支付失败："));
        assertEquals(null, showing("nbpay_submit"));
        server.settings.put("pay_order_id", "1");
        pay("");
        methods();
    }

}
