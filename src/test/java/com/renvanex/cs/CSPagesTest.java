/*
 * Drives CSMActivity through the CsHost helper and checks its title bar, FAQ tabs, expandable FAQ
 * rows, and switching between the FAQ and chat pages. "cs_show" opens on the FAQ page and
 * "cs_show_client" opens straight on the chat page. Each page is a child of R.id.container whose
 * view id is its PageId. Setup waits up to 10 s for faq.json, so the FAQ list has data when an
 * activity opens.
 */
package com.renvanex.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.cs.ui.PageId;
import com.renvanex.examples.Host;
import com.renvanex.ymnsdk.plugin.cs.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CSPagesTest {

    private CsHost cs;

    @Before
    public void setUp() throws Exception {
        cs = new CsHost(1);
        // The FAQ list is built from this file, so opening an activity before it exists would show
        // an empty list.
        assertTrue(Host.waitFor(() -> new File(cs.host.getFilesDir(), "faq.json").exists(), 10000));
    }

    @After
    public void tearDown() throws Exception {
        cs.stop();
    }

    private static TextView view(CSMActivity a, int id) {
        return a.findViewById(id);
    }

    private static int drawableRes(Drawable d) {
        // Robolectric records the resource id each drawable was loaded from, so icons can be
        // compared by id. A missing drawable maps to 0, which no R.drawable id equals.
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    private static View page(CSMActivity a, int id) {
        return ((android.view.ViewGroup) a.findViewById(R.id.container)).findViewById(id);
    }

    @Test
    public void csShowOpensTheFaqPage() throws Exception {
        CSMActivity a = cs.open("cs_show", "10001", "Tom");
        assertEquals("帮助", view(a, R.id.tvTitle).getText().toString());
        assertEquals("在线客服", view(a, R.id.btnRight).getText().toString());
        assertEquals(R.drawable.bfcs_ic_close, drawableRes(view(a, R.id.btnLeft).getCompoundDrawables()[0]));
        assertEquals("全部", view(a, R.id.tabFaqAll).getText().toString());
        assertEquals("账号", view(a, R.id.tabFaq1).getText().toString());
        assertEquals("游戏", view(a, R.id.tabFaq3).getText().toString());
        assertEquals(4, ((ListView) a.findViewById(R.id.lvFAQ)).getAdapter().getCount());
    }

    @Test
    public void unusedTabsHiddenAndTabsFilterTheList() throws Exception {
        CSMActivity a = cs.open("cs_show", "10001", "Tom");
        // the FAQ data has three types, so the fourth type tab is not shown
        assertEquals(View.VISIBLE, a.findViewById(R.id.tabFaq3).getVisibility());
        // Tabs follow the shared adapter, so the same ListAdapter instance is read again after
        // each click instead of being looked up anew.
        assertEquals(View.GONE, a.findViewById(R.id.tabFaq4).getVisibility());
        ListAdapter list = ((ListView) a.findViewById(R.id.lvFAQ)).getAdapter();

        a.findViewById(R.id.tabFaq2).performClick();
        // Tab 2 holds a single question, so position 0 is that question's title.
        assertEquals(1, list.getCount());
        assertEquals("充值没有到账？", titleOf(a, list, 0));
        a.findViewById(R.id.tabFaq1).performClick();
        assertEquals(2, list.getCount());
        a.findViewById(R.id.tabFaqAll).performClick();
        assertEquals(4, list.getCount());
    }

    private static String titleOf(CSMActivity a, ListAdapter list, int position) {
        // A null convertView makes the adapter build a fresh row, so the row reflects the
        // adapter's current state and not a recycled view.
        View row = list.getView(position, null, a.findViewById(R.id.lvFAQ));
        return ((TextView) row.findViewById(R.id.tvFaqTitle)).getText().toString();
    }

    @Test
    public void questionRowExpandsAndCollapses() throws Exception {
        CSMActivity a = cs.open("cs_show", "10001", "Tom");
        ListView lv = a.findViewById(R.id.lvFAQ);
        // Each getView builds a new row. After a click the row is rebuilt so the assertion sees
        // the adapter's updated expanded state, not the old row's views.
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals(View.GONE, row.findViewById(R.id.tvFaqContent).getVisibility());
        row.findViewById(R.id.rvFaqTitle).performClick();
        row = lv.getAdapter().getView(0, null, lv);
        assertEquals(View.VISIBLE, row.findViewById(R.id.tvFaqContent).getVisibility());
        assertTrue(((TextView) row.findViewById(R.id.tvFaqContent)).getText().toString().contains("忘记密码"));
        row.findViewById(R.id.rvFaqTitle).performClick();
        row = lv.getAdapter().getView(0, null, lv);
        assertEquals(View.GONE, row.findViewById(R.id.tvFaqContent).getVisibility());
    }

    @Test
    public void pagesSwitchWithAnimationsAndBackKey() throws Exception {
        CSMActivity a = cs.open("cs_show", "10001", "Tom");
        // Both pages exist in the container from the start, so the same view objects can be
        // checked for visibility and animation after each switch.
        View faq = page(a, PageId.PAGE_ID_FAQ);
        View chat = page(a, PageId.PAGE_ID_CS);

        a.findViewById(R.id.btnRight).performClick();
        assertEquals("客服", view(a, R.id.tvTitle).getText().toString());
        assertEquals("帮助", view(a, R.id.btnLeft).getText().toString());
        assertEquals(R.drawable.bfcs_ic_arrow_faq_btn, drawableRes(view(a, R.id.btnLeft).getCompoundDrawables()[0]));
        assertEquals(R.drawable.bfcs_ic_chat_photo, drawableRes(view(a, R.id.btnRight).getCompoundDrawables()[0]));
        assertEquals(View.VISIBLE, chat.getVisibility());
        // Both pages carry an animation after the switch, one for the page coming in and one for
        // the page going out.
        assertNotNull(chat.getAnimation());
        assertNotNull(faq.getAnimation());

        // onKeyUp returns true when it handles back on the chat page, and the activity moves back
        // to the FAQ page instead of finishing.
        assertTrue(a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals("帮助", view(a, R.id.tvTitle).getText().toString());
        assertEquals(View.VISIBLE, faq.getVisibility());

        a.findViewById(R.id.btnRight).performClick();
        // From the chat page the left button goes back to the FAQ page. Only a second press, made
        // on the FAQ page itself, finishes the activity.
        a.findViewById(R.id.btnLeft).performClick();
        assertEquals("帮助", view(a, R.id.tvTitle).getText().toString());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.btnLeft).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void csShowClientOpensTheChatPageThatClosesOnBack() throws Exception {
        CSMActivity a = cs.open("cs_show_client", "10001", "Tom");
        assertEquals("客服", view(a, R.id.tvTitle).getText().toString());
        // With no FAQ page to return to, the left button has no label and shows the close icon,
        // and back finishes the activity at once.
        assertEquals("", view(a, R.id.btnLeft).getText().toString());
        assertEquals(R.drawable.bfcs_ic_close, drawableRes(view(a, R.id.btnLeft).getCompoundDrawables()[0]));
        assertEquals(R.drawable.bfcs_ic_chat_photo, drawableRes(view(a, R.id.btnRight).getCompoundDrawables()[0]));
        assertNull(page(a, PageId.PAGE_ID_FAQ));
        a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }
}
