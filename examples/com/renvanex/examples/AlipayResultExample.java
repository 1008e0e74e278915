package com.renvanex.examples;

import com.alipay.sdk.executor.AlipayResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A1: parses the raw result string given as -Dresult=... (or a sample one) as the payment caller
 * does, and prints the three fields.
 */
@RunWith(RobolectricTestRunner.class)
public class AlipayResultExample {

    @Test
    public void run() {
        // Without -Dresult this sample is parsed. It holds one braced value for each of the three
        // fields printed below.
        String raw = System.getProperty("result", "resultStatus={9000};memo={ok};result={a=1}");
        AlipayResult result = new AlipayResult(raw);
        System.out.println("raw:          " + result);
        System.out.println("resultStatus: " + result.getResultStatus());
        System.out.println("memo:         " + result.getMemo());
        System.out.println("result:       " + result.getResult());
    }
}
