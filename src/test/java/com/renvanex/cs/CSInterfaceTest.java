/*
 * Checks that initialising the customer-service plug-in downloads the FAQ to faq.json and that a
 * later init replaces the saved FAQ only when its time is lower than the server's. Each test waits
 * for the download task on the FAQHelper pool before asserting.
 */
package com.renvanex.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.renvanex.ymnsdk.plugin.cs.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CSInterfaceTest {

    private CsHost cs;
    private File faqFile;

    @Before
    public void setUp() throws Exception {
        cs = new CsHost(1);
        faqFile = new File(cs.host.getFilesDir(), "faq.json");
        // Setup blocks here, so every test starts with the first download already written to
        // faqFile.
        awaitFaqDownload();
    }

    @After
    public void tearDown() throws Exception {
        cs.stop();
    }

    private void awaitFaqDownload() throws InterruptedException {
        FAQHelper.getInstance().threadPool.shutdown();
        assertTrue(FAQHelper.getInstance().threadPool.awaitTermination(10, TimeUnit.SECONDS));
    }

    @Test
    public void initDownloadsTheFaqAndRewritesR() throws Exception {
        String saved = Files.readString(faqFile.toPath(), StandardCharsets.UTF_8);
        assertTrue(saved.contains("忘记密码怎么办？"));
        assertTrue(saved.contains("1700000000"));

        // Zeroing the field and calling initR again proves that initR writes the resource id back,
        // rather than the value surviving from the first init.
        int id = R.id.tvTitle;
        R.id.tvTitle = 0;
        cs.plugin.initR(cs.host);
        assertEquals(id, R.id.tvTitle);
    }

    @Test
    public void faqReplacedOnlyWhenTheServerIsNewer() throws Exception {
        // The server's FAQ carries time 1700000000, so the two local times test both sides of the
        // comparison.
        for (long localTime : new long[] {1800000000L, 1600000000L}) {
            Files.writeString(faqFile.toPath(), "{\"time\":" + localTime + ",\"textList\":[]}");
            // Loads the file written on the line above into the helper before onInit runs.
            FAQHelper.getInstance().loadFaqConfig();
            FAQHelper.getInstance().threadPool = Executors.newSingleThreadExecutor();
            cs.plugin.onInit(cs.host);
            awaitFaqDownload();
            String saved = Files.readString(faqFile.toPath(), StandardCharsets.UTF_8);
            // With local time 1800000000 the file keeps its own text and lacks "1700000000". With
            // 1600000000 the file is overwritten, so the expected value is true.
            assertEquals(localTime < 1700000000L, saved.contains("1700000000"));
        }
    }
}
