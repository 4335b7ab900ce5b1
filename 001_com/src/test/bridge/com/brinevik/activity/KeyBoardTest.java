/*
 * Shows one of the page's keyboards through a bridge command with JSON options, taps keys and
 * checks the log. type returns only the last log line. A key that brings no page call therefore
 * leaves its own "tap X" line last, which is how the tests see a refused key. Otherwise the last
 * line is the page callback, with '@' replaced by the whole text typed so far.
 */
package com.brinevik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braderen.ndz.AppRunner;
import com.brinevik.mbank.util.security.AESToCoder;
import com.brinevik.mbank.util.security.CrypKeyUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The three keyboards that the page opens through the bridge; each key reaches the page's callback. */
@RunWith(RobolectricTestRunner.class)
public class KeyBoardTest {
    /**
     * Replaced by open before every test, so log lines never carry over from one test to the next.
     */
    AppRunner app;

    @Before
    public void open() {
        app = new AppRunner(false).openPayScreen("https://pay.example/order/1");
    }

    String lastLine() {
        // An empty log would make this throw IndexOutOfBoundsException.
        return app.log.get(app.log.size() - 1);
    }

    /** Taps each key in turn; returns what the page last got. */
    String type(String... keys) throws Exception {
        for (String key : keys) {
            // Each key goes as its own tap command, so the page is called once per accepted key,
            // not once per type call.
            app.bridge("tap:" + key);
        }
        return lastLine();
    }

    @Test
    public void allKeyBoardTypesLettersAndDigitsUpToItsLength() throws Exception {
        app.bridge("showAllKeyBoard:{\"length\":2,\"callback\":\"onIn('@')\"}");
        assertTrue(app.has("keyboard shown"));
        assertEquals("page javascript:onIn('a1')", type("a", "1"));
        // Length 2 is already full, so b brings no page call.
        assertEquals("tap b", type("b"));
        // The delete key drops the last character, turning 'a1' into 'a', and calls the page
        // again.
        assertEquals("page javascript:onIn('a')", type("删除"));
        assertEquals("keyboard hidden", type("完成"));
    }

    @Test
    public void numberKeyBoardStartsFromTheGivenText() throws Exception {
        app.bridge("showNumberKeyBoard:{\"encry\":\"N\",\"text\":\"12\",\"length\":3,\"callback\":\"onNum('@')\"}");
        // Typing continues from the given "12", so one digit fills length 3 and a fourth brings no
        // call.
        assertEquals("page javascript:onNum('123')", type("3"));
        assertEquals("tap 4", type("4"));
    }

    @Test
    public void passwordKeyBoardSendsStarsAndTheTextEncryptedWithItsKey() throws Exception {
        String key = "1234567890abcdef";
        // With encry Y the callback is a bare name: it gets one star per digit, then the text
        // encrypted with randKey.
        app.bridge("showNumberKeyBoard:{\"encry\":\"Y\",\"length\":6,\"callback\":\"onPwd\",\"randKey\":\"" + key + "\"}");
        String line = type("7", "8");
        assertTrue(line, line.startsWith("page javascript:onPwd('**','"));
        // The second argument runs from after "','" to just before the closing "')".
        String sent = line.substring(line.indexOf("','") + 3, line.length() - 2);
        assertEquals("78", CrypKeyUtil.decrypt(sent, AESToCoder.toKey(key.getBytes())));
    }

    @Test
    public void moneyKeyBoardKeepsTheDigitsAroundThePoint() throws Exception {
        app.bridge("showMoneyKeyBoard:{\"left\":2,\"right\":1,\"callback\":\"onAmt('@')\"}");
        // With left 2 and right 1, a leading point brings no call. A third digit before the point
        // or a second one after it is also refused, so the text ends as 12.5.
        assertEquals("tap .", type("."));
        assertEquals("tap 3", type("1", "2", "3"));
        assertEquals("tap 6", type(".", "5", "6"));
        // This uses has rather than the last line, since the last line is the refused 6.
        assertTrue(app.has("page javascript:onAmt('12.5')"));
    }
}
