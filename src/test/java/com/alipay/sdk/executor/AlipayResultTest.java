/*
 * Checks that AlipayResult takes resultStatus, memo and result from their braces, and that empty
 * or null input leaves all three getters null.
 */
package com.alipay.sdk.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlipayResultTest {

    @Test
    public void parsesTheThreeFields() {
        AlipayResult r = new AlipayResult("resultStatus={9000};memo={ok};result={a=1}");
        assertEquals("9000", r.getResultStatus());
        assertEquals("ok", r.getMemo());
        // Only the outer braces are removed, so the result's own key=value text stays intact.
        assertEquals("a=1", r.getResult());
    }

    @Test
    public void emptyOrNullLeavesAllNull() {
        for (String raw : new String[] {"", null}) {
            AlipayResult r = new AlipayResult(raw);
            assertNull(r.getResultStatus());
            assertNull(r.getMemo());
            assertNull(r.getResult());
        }
    }
}
