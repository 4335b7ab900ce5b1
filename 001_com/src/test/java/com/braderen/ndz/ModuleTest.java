/*
 * Starts from the engine's jsmethod entry points through AppRunner.call. It follows them through
 * the pay screen and the stub WeChat and Alipay SDKs, and checks the "callback" lines the engine
 * context logs. A WeChat request that passes its stub checks starts WXEntryActivity or
 * WXPayEntryActivity, and that start's log line carries the answer's errCode and type. shared
 * relies on this: a request refused by its checkArgs starts nothing and leaves no such line. The
 * pay answer and APIxian.wxjscallback are static, so the cleanup puts both back after every test.
 */
package com.braderen.ndz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.braderen.ndz.uikit.AuthResult;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine module xianv2 and WeChat's answers, from the engine's call to the page's callback. */
@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
    /**
     * A passing request starts WXEntryActivity with errCode 0. shared also needs wx_type=2
     * (COMMAND_SENDMESSAGE_TO_WX), so that a login start, with type 1, is never counted as a
     * share.
     */
    static final String SHARED = "start .wxapi.WXEntryActivity wx_errCode=0";

    @After
    public void unpaid() {
        // Puts the pay answer back to user cancel and drops any leftover WeChat callback, so
        // neither leaks into the next test.
        WXAPIFactory.setPayAnswer(BaseResp.ErrCode.ERR_USER_CANCEL);
        APIxian.wxjscallback = null;
    }

    boolean shared(AppRunner app) {
        for (String line : app.log) {
            if (line.startsWith(SHARED) && line.endsWith("wx_type=2")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void gotoPayReportsThePaidStateOnlyWhenThePageGivesIt() throws Exception {
        AppRunner app = new AppRunner(false).call("gotoPay", "{\"PAYURL\":\"https://pay.example/order/1\"}");
        assertTrue(app.has("page https://pay.example/order/1"));
        app.bridge("getPayState:https://pay.example/result");
        // Only getPayState's RESULT_OK close reports PAY_STATUS 1 to the engine.
        assertTrue(app.log.toString(), app.has("callback {\"PAY_STATUS\":1}"));

        app = new AppRunner(false).call("gotoPay", "{\"PAYURL\":\"https://pay.example/order/2\"}").bridge("goLastPage");
        // Leaving with goLastPage closes with RESULT_CANCELED, and no callback line may follow it.
        assertFalse(app.log.toString(), app.log.get(app.log.size() - 1).startsWith("callback"));
        // Called directly with null data and no check afterward, so the test only requires that
        // this call does not throw.
        app.module.onActivityResult(1010, Activity.RESULT_OK, null);
    }

    @Test
    public void wxLoginAnswerReachesTheCallback() throws Exception {
        AppRunner app = new AppRunner(false).call("wxLogin", "{\"appid\":\"wx1\",\"scope\":\"snsapi_userinfo\",\"state\":\"s1\"}");
        // The code is 32 hex digits, a UUID with its dashes removed, and the state s1 is echoed
        // back. The callback is second to last because the entry activity closes right after it.
        assertTrue(app.log.toString(), app.log.get(app.log.size() - 2)
                .matches("callback \\{\"errCode\":0,\"code\":\"[0-9a-f]{32}\",\"state\":\"s1\"\\}"));
        assertEquals("close WXEntryActivity result CANCELED", app.log.get(app.log.size() - 1));
        // The stored callback is cleared once answered, so a later answer cannot reach it.
        assertEquals(null, APIxian.wxjscallback);
    }

    @Test
    public void aliLoginGivesTheAuthResultOrAnError() throws Exception {
        // The callback is expected as the second log line. The stub's result string is split into
        // resultCode 200 and authCode.
        String line = new AppRunner(false).call("aliLogin", "{\"orderString\":\"app_id=1&scope=auth_user\"}").log.get(1);
        assertTrue(line, line.matches("callback \\{\"resultStatus\":\"9000\",\"result\":\"success=true&result_code=200"
                + "&auth_code=(\\w+)\",\"memo\":\"\",\"resultCode\":\"200\",\"authCode\":\"\\w+\"\\}"));

        line = new AppRunner(false).call("aliLogin", "{\"orderString\":\"\"}").log.get(1);
        // An empty orderString gets status 4000 from the stub, reported as an error that includes
        // the status.
        assertEquals("callback {\"error\":\"授权回调接口：授权失败；官方状态值：4000\"}", line);

        // two refused requests at once: the first answer takes the callback, the second finds none
        AppRunner app = new AppRunner(false);
        // These calls bypass call(), so settle has to run before the log is checked.
        app.module.jsmethod_aliLogin(new UZModuleContext(app.page, "callback", "{\"orderString\":\"\"}"));
        app.module.jsmethod_aliLogin(new UZModuleContext(app.page, "callback", "{\"orderString\":\"\"}"));
        assertTrue(app.settle().has("callback {\"error\":\"授权回调接口：授权失败；官方状态值：4000\"}"));
    }

    @Test
    public void authResultTakesTheQuotesOffOnlyWhenAsked() {
        Map<String, String> raw = new HashMap<>();
        raw.put("resultStatus", "9000");
        raw.put("result", "success=\"true\"&result_code=\"200\"&auth_code=\"a1\"");
        // The raw result wraps each value in quotes; passing true strips them, turning "\"200\""
        // into 200.
        assertEquals("200", new AuthResult(raw, true).getResultCode());
        assertEquals("\"200\"", new AuthResult(raw, false).getResultCode());
    }

    @Test
    public void shareTextSendsTheTextUnlessItIsEmpty() throws Exception {
        assertTrue(shared(new AppRunner(false).call("shareText", "{\"appid\":\"wx1\",\"text\":\"hi\",\"scene\":\"0\"}")));
        // Empty text fails the text object's non-empty check, so no entry activity starts.
        assertFalse(shared(new AppRunner(false).call("shareText", "{\"appid\":\"wx1\",\"text\":\"\",\"scene\":\"0\"}")));
    }

    @Test
    public void shareWebpageReadsItsThumbFromHttp() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free loopback port, which is then read back from
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/thumb.png", exchange -> {
            requests.incrementAndGet();
            // Declares exactly 3 bytes, matching the body written next.
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[] {1, 2, 3});
            exchange.close();
        });
        server.start();
        try {
            String thumb = "http://127.0.0.1:" + server.getAddress().getPort() + "/thumb.png";
            AppRunner app = new AppRunner(false).call("shareWebpage", "{\"appid\":\"wx1\",\"url\":\"https://x.example\","
                    + "\"title\":\"t\",\"description\":\"d\",\"scene\":\"1\",\"thumb\":\"" + thumb + "\"}");
            // The thumb URL is fetched exactly once for the share.
            assertEquals(1, requests.get());
            assertTrue(app.log.toString(), shared(app));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void shareWebpageReadsALocalThumbFromTheEnginePath() throws Exception {
        AppRunner app = new AppRunner(false);
        String share = "{\"appid\":\"wx1\",\"url\":\"https://x.example\",\"title\":\"t\",\"description\":\"d\","
                + "\"scene\":\"0\",\"thumb\":\"fs://thumb.png\"}";
        assertTrue(shared(app.call("shareWebpage", share)));
        // a thumb over WeChat's 32 KB is refused: so the file at fs://thumb.png was read
        try (OutputStream out = new FileOutputStream(new File(app.host.getFilesDir(), "thumb.png"))) {
            // 40 × 1024 = 40960 bytes, over the stub's 32768-byte thumb limit.
            out.write(new byte[40 * 1024]);
        }
        // A fresh runner reads the same files directory, finds the large thumb, and the share is
        // refused.
        assertFalse(shared(new AppRunner(false).call("shareWebpage", share)));
    }

    @Test
    public void shareImageSharesAnExistingFile() throws Exception {
        AppRunner app = new AppRunner(false);
        File image = new File(app.host.getFilesDir(), "img.png");
        String share = "{\"appid\":\"wx1\",\"fs\":\"" + image.getAbsolutePath() + "\",\"scene\":\"0\"}";
        // The image file does not exist yet, so the image object's isFile check fails and nothing
        // starts.
        assertFalse(shared(app.call("shareImage", share)));
        try (OutputStream out = new FileOutputStream(image)) {
            out.write(new byte[] {1, 2, 3});
        }
        assertTrue(shared(new AppRunner(false).call("shareImage", share)));
    }

    @Test
    public void weChatPaidOpensTheOrderResultPageThenReportsPaid() throws Exception {
        // ERR_OK makes the stub report the payment as paid.
        WXAPIFactory.setPayAnswer(BaseResp.ErrCode.ERR_OK);
        AppRunner app = new AppRunner(false).call("gotoPay", "{\"PAYURL\":\"https://pay.example/order/1\"}")
                .bridge("weiXinPay:{\"appId\":\"wx1\",\"prepayid\":\"pre1\",\"outTradeNo\":\"N1\"}");
        // A paid answer loads the order result page with outTradeNo N1 appended.
        assertTrue(app.log.toString(),
                app.has("page https://mobile.bank.example:8443/mbank/payee/wxpayeeAppPreSynNotify.xa?orderNo=N1"));
        app.bridge("getPayState:https://pay.example/result");
        // getPayState then closes the pay entry activity, and gotoPay's callback reports
        // PAY_STATUS 1.
        assertTrue(app.has("close WXPayEntryActivity result CANCELED"));
        assertTrue(app.log.toString(), app.has("callback {\"PAY_STATUS\":1}"));
    }

    @Test
    public void weChatCancelledOrFailedShowsAToastAndCloses() throws Exception {
        String pay = "weiXinPay:{\"appId\":\"wx1\",\"prepayid\":\"pre1\",\"outTradeNo\":\"N1\"}";
        AppRunner app = new AppRunner(false).openPayScreen("https://pay.example/order/1").bridge(pay);
        // The default answer, -2, gives 用户取消. ERR_COMM (-1) below gives 支付失败.
        assertTrue(app.has("toast 用户取消"));
        assertTrue(app.has("close WXPayEntryActivity result CANCELED"));

        WXAPIFactory.setPayAnswer(BaseResp.ErrCode.ERR_COMM);
        app = new AppRunner(false).openPayScreen("https://pay.example/order/1").bridge(pay);
        assertTrue(app.has("toast 支付失败"));
        assertTrue(app.has("close WXPayEntryActivity result CANCELED"));

        // For -3 only the close is checked, with no toast expected.
        WXAPIFactory.setPayAnswer(-3); // sent failed
        app = new AppRunner(false).openPayScreen("https://pay.example/order/1").bridge(pay);
        assertTrue(app.has("close WXPayEntryActivity result CANCELED"));
    }

    @Test
    public void payResultSuccessReportsToTheWaitingCallback() throws Exception {
        AppRunner app = new AppRunner(false).call("gotoPay", "{\"PAYURL\":\"https://pay.example/order/1\"}");
        // Called while gotoPay is still waiting, so its callback gets an empty res alongside
        // PAY_STATUS 1.
        PayResult.success();
        assertTrue(app.settle().has("callback {\"res\":\"\",\"PAY_STATUS\":1}"));
    }
}
