/*
 * Opens the pay screen on an order URL before each test and drives it the way the page would:
 * bridge commands, WebView client callbacks and touch events. Each check reads the log AppRunner
 * records, where pages loaded, dialogs, toasts, closes with their result, and javascript sent to
 * the page each leave a line. pageGot looks back over the whole log for the last javascript: line,
 * so a check still sees the page's latest call when other lines come after it. After each test the
 * stub PayTask status goes back to 6001, because that status is static and shared by every test in
 * the run.
 */
package com.brinevik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.braderen.ndz.AppRunner;
import com.brinevik.ResourceUtil;
import com.brinevik.consts.Constans;
import com.brinevik.mbank.util.security.AESToCoder;
import com.brinevik.mbank.util.security.CrypKeyUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The pay screen and its bridge, as the page uses them (run by both parts, each with its own NativePlugin). */
@RunWith(RobolectricTestRunner.class)
public class PayScreenTest {
    /**
     * Sixteen ASCII characters, so getBytes gives the 16 key bytes that AESToCoder.toKey receives
     * here and in the encryption checks.
     */
    static final String KEY = "1234567890abcdef";
    AppRunner app;

    @Before
    public void open() {
        // A fresh runner for every test; tests that close the screen build another runner instead
        // of reusing this one.
        app = new AppRunner(false).openPayScreen("https://pay.example/order/1");
    }

    @After
    public void unpaid() {
        // The stub keeps its status in a static field, so a 9000 or 4000 set by one test would
        // otherwise answer payV2 calls in the next.
        PayTask.setResultStatus("6001");
    }

    /** The last javascript: call that the page got, matched against a pattern with one group. */
    String pageGot(String pattern) {
        // Only lines that start with "page javascript:" replace last. If none exists, last stays
        // "" and the match below fails, printing the whole log.
        String last = "";
        for (String line : app.log) {
            last = line.startsWith("page javascript:") ? line : last;
        }
        // matches() must cover the whole line, so the pattern describes everything after the
        // prefix. For example, "onEnc\\('(.*)','k1'\\)" against "page
        // javascript:onEnc('abc','k1')" gives abc.
        Matcher matcher = Pattern.compile("page javascript:" + pattern).matcher(last);
        assertTrue(app.log.toString(), matcher.matches());
        return matcher.group(1);
    }

    @Test
    public void opensThePageWithItsBridgeShowsAlertsAndWaitsWhileLoading() {
        WebView webView = app.payWebView();
        assertTrue(app.has("page https://pay.example/order/1"));
        assertNotNull(app.plugin());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // A page alert becomes a native dialog titled 提示： with a single 确定 button, as the check
        // after settle expects.
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", "hello", new JsResult(null));
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://pay.example/next"));
        // The dialog and page lines are only expected once settle has run, so every check here
        // comes after it.
        app.settle();
        assertTrue(app.log.toString(), app.has("dialog 提示： hello [确定]"));
        assertTrue(app.has("page https://pay.example/next"));
        // After a finished page load, the newest dialog is the loading panel, and it must be
        // closed by then.
        Dialog waitPanel = ShadowDialog.getLatestDialog();
        assertTrue(waitPanel instanceof LoadingDialog && !waitPanel.isShowing());
    }

    @Test
    public void touchHidesTheKeyboard() throws Exception {
        app.bridge("showAllKeyBoard:{\"length\":6,\"callback\":\"onIn('@')\"}");
        long now = SystemClock.uptimeMillis();
        // A single down event anywhere on the WebView is enough to hide an open keyboard.
        app.payWebView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(app.settle().has("keyboard hidden"));
    }

    @Test
    public void waitPanelShowsAndHides() throws Exception {
        // The panel is hidden before any was shown, so hiding with nothing open must not fail or
        // leave a line that breaks the checks below.
        app.bridge("hideWaitPanel");
        app.bridge("showWaitPanel:loading");
        assertTrue(app.has("dialog LoadingDialog"));
        app.bridge("hideWaitPanel");
        assertTrue(app.has("dialog closed LoadingDialog"));
    }

    @Test
    public void titleInfoSetsTheTitleAndButtons() throws Exception {
        // leftButton with exist false makes that button INVISIBLE, not GONE. The right button
        // takes its name as its label and sends its func when tapped.
        app.bridge("updateTitleInfo:{\"title\":\"支付\",\"leftButton\":{\"exist\":false},"
                + "\"rightButton\":{\"exist\":true,\"name\":\"帮助\",\"func\":\"help()\"}}");
        assertTrue(app.has("title 支付"));
        View left = app.payScreen().findViewById(ResourceUtil.getViewId(app.payScreen(), "title_bar_for_web_left_button"));
        assertEquals(View.INVISIBLE, left.getVisibility());
        app.bridge("tap:帮助");
        assertEquals("help()", pageGot("(.*)"));
    }

    @Test
    public void alertInfoCallsItsOkFunctionOrCloses() throws Exception {
        app.bridge("alertInfo:{\"title\":\"注意\",\"msg\":\"余额不足\",\"ok_text\":\"好\",\"ok_func\":\"ok()\"}");
        assertTrue(app.has("dialog 注意 余额不足 [好]"));
        app.bridge("tap:好");
        assertEquals("ok()", pageGot("(.*)"));

        // fingerPrintClose is not sent to the page: pressing the button closes the screen with
        // RESULT_CANCELED instead.
        app.bridge("alertInfo:{\"title\":\"注意\",\"msg\":\"指纹\",\"ok_text\":\"关闭\",\"ok_func\":\"fingerPrintClose\"}");
        app.bridge("tap:关闭");
        assertTrue(app.has("close WebViewActivity result CANCELED"));
    }

    @Test
    public void alertChooseInfoCancelsOrCallsItsOkFunction() throws Exception {
        String choose = "alertChooseInfo:{\"title\":\"确认\",\"msg\":\"支付吗\",\"ok_text\":\"支付\",\"ok_func\":\"pay()\"}";
        // Cancelling sends nothing to the page, so no javascript: line may appear anywhere in the
        // log.
        app.bridge(choose).bridge("tap:取消");
        assertFalse(app.log.toString(), app.log.toString().contains("page javascript:"));
        app.bridge(choose).bridge("tap:支付");
        assertEquals("pay()", pageGot("(.*)"));
    }

    @Test
    public void goLastPageAndGoLoginClose() throws Exception {
        app.bridge("goLogin");
        assertTrue(app.has("close WebViewActivity result CANCELED"));
        // goLastPage needs a new screen, because goLogin has already closed this one.
        assertTrue(new AppRunner(false).openPayScreen("https://pay.example/a").bridge("goLastPage")
                .has("close WebViewActivity result CANCELED"));
    }

    @Test
    public void getPayStateClosesWithTheResultUrl() throws Exception {
        app.bridge("getPayState:https://pay.example/result");
        // The URL given to getPayState comes back as the result data, with RESULT_OK.
        assertTrue(app.has("close WebViewActivity result OK data URL=https://pay.example/result"));
    }

    @Test
    public void encryptTransDataSendsTheDataEncryptedWithTheAppKey() throws Exception {
        // gParam is a JSON string inside JSON, hence the double escaping. Its data is encrypted
        // with the app's trans_key string, and _callback gets the ciphertext plus the outer key
        // echoed back.
        app.bridge("encryptTransData:{\"key\":\"k1\",\"gParam\":\"{\\\"data\\\":\\\"amount=1\\\",\\\"_callback\\\":\\\"onEnc\\\"}\"}");
        String sent = pageGot("onEnc\\('(.*)','k1'\\)");
        String transKey = app.payScreen().getString(ResourceUtil.getIdentifier(app.payScreen(), "string", "trans_key"));
        assertEquals("amount=1", CrypKeyUtil.decrypt(sent, AESToCoder.toKey(transKey.getBytes())));

        // two requests before the page is answered: each callback gets its own key
        app.plugin().encryptTransData("{\"key\":\"k2\",\"gParam\":\"{\\\"data\\\":\\\"a\\\",\\\"_callback\\\":\\\"onA\\\"}\"}");
        // These calls go straight to the plugin rather than through bridge, so the page is
        // answered only when settle runs.
        app.plugin().encryptTransData("{\"key\":\"k3\",\"gParam\":\"{\\\"data\\\":\\\"b\\\",\\\"_callback\\\":\\\"onB\\\"}\"}");
        app.settle();
        // The second-to-last line must pair onA with k2: each request keeps its own key, even when
        // both answers are sent together.
        assertTrue(app.log.toString(), app.log.get(app.log.size() - 2).matches("page javascript:onA\\('.*','k2'\\)"));
    }

    @Test
    public void encryptKeyDataSendsTheKeyTextEncryptedAnew() throws Exception {
        // The page's answer decrypts with the same KEY back to "secret", so the plain text
        // survives the round trip.
        String text = CrypKeyUtil.encryptAll("secret", AESToCoder.toKey(KEY.getBytes()));
        app.bridge("encryptKeyData:{\"callback\":\"onKey\",\"key\":\"" + KEY + "\",\"text\":\"" + text + "\"}");
        assertEquals("secret", CrypKeyUtil.decrypt(pageGot("onKey\\('(.*)'\\)"), AESToCoder.toKey(KEY.getBytes())));
    }

    @Test
    public void weiXinPaySendsThePayRequestAndKeepsTheOrder() throws Exception {
        app.bridge("weiXinPay:{\"appId\":\"wx1\",\"partnerid\":\"p\",\"prepayid\":\"pre1\",\"nonceStr\":\"n\","
                + "\"timeStamp\":\"1\",\"package\":\"Sign=WXPay\",\"paySign\":\"s\",\"outTradeNo\":\"N7\"}");
        // weiXinPay keeps the outTradeNo and appId in static fields, where later WeChat answer
        // handling can read them.
        assertEquals("N7", NativePlugin.ORDERNO);
        assertEquals("wx1", Constans.WXAPPID);
        assertTrue(app.log.toString(), app.has("close WebViewActivity result CANCELED"));
        // The stub's default pay answer is -2 (user cancel). Type 5 is COMMAND_PAY_BY_WX, so the
        // pay entry activity is started.
        assertTrue(app.log.toString(), app.has("start .wxapi.WXPayEntryActivity wx_errCode=-2 wx_transaction=null wx_type=5"));
    }

    @Test
    public void zhiFuBaoPayPaidCancelledAndFailed() throws Exception {
        // The order number is appended to this prefix, giving the URL loaded after a paid or
        // failed payment.
        Constans.ZFB_PAY_CALLBACK_URL = "https://pay.example/zfb?orderNo=";
        String pay = "zhiFuBaoPay:{\"RESPONSE_STR\":\"app_id=1&biz_content=x\",\"ORDER_NO\":\"N8\"}";
        app.bridge(pay);
        // The stub's default status, 6001, gives the cancel toast and closes the screen without
        // loading any page.
        assertTrue(app.has("toast 取消支付"));
        assertTrue(app.has("close WebViewActivity result CANCELED"));

        PayTask.setResultStatus("9000");
        app = new AppRunner(false).openPayScreen("https://pay.example/order/2").bridge(pay);
        // On 9000 the success toast shows, then the callback URL for order N8 loads.
        assertTrue(app.has("toast 支付成功"));
        assertTrue(app.has("page https://pay.example/zfb?orderNo=N8"));

        PayTask.setResultStatus("4000");
        app = new AppRunner(false).openPayScreen("https://pay.example/order/3").bridge(pay);
        // Other statuses show the failure toast with the status appended, here 支付失败4000, and still
        // load the callback URL.
        assertTrue(app.has("toast 支付失败4000"));
        assertTrue(app.has("page https://pay.example/zfb?orderNo=N8"));
    }
}
