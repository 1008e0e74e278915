/*
 * Hosts the customer-service screen: it reads the user id, nickname and flag from the launching
 * intent, builds a PageSupport over the container with either FAQ and chat pages or chat only, and
 * mirrors the current page's title and button labels in the title bar. Button clicks, the back key
 * and activity results are all forwarded to whichever page is current, so the activity holds no
 * page logic itself.
 */
package com.renvanex.cs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvanex.cs.ui.BasePage;
import com.renvanex.cs.ui.CSPage;
import com.renvanex.cs.ui.FAQPage;
import com.renvanex.cs.ui.PageId;
import com.renvanex.cs.ui.PageSupport;
import com.renvanex.ymnsdk.plugin.cs.R;

public class CSMActivity extends Activity implements PageId, View.OnClickListener {

    private TextView tvTitle;
    private TextView btnLeft, btnRight;
    private PageSupport support;
    private boolean flag;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bfcs_activity_main);
        // Must run before initViews, because checkPage reads the flag set here.
        setUserInfo();
        initViews();
    }

    private String userId;
    private String nickName;

    private void setUserInfo() {
        userId = getIntent().getStringExtra(CSInterface.KEY_USER_ID);
        nickName = getIntent().getStringExtra(CSInterface.KEY_USER_NAME);
        flag = getIntent().getBooleanExtra(CSInterface.KEY_FLAG, false);
        // The user is passed to CRMHelper only when both the id and the nickname are non-empty;
        // otherwise nothing is sent.
        if (!(TextUtils.isEmpty(userId) || TextUtils.isEmpty(nickName))) {
            CRMHelper.getInstance().setUserInfo(userId, nickName);
        }
    }

    private void initViews() {

        tvTitle = findViewById(R.id.tvTitle);
        btnLeft = findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(this);
        btnRight = findViewById(R.id.btnRight);
        btnRight.setOnClickListener(this);

        ViewGroup container = findViewById(R.id.container);

        support = new PageSupport(container);
        checkPage();
    }

    private void checkPage() {
        // With flag set, chat is the only page added. PageSupport keys pages by their ids, so it is
        // selected as PAGE_ID_CS even with a single page.
        if (flag) {
            CSPage csPage = new CSPage(support, flag);
            support.addPage(csPage);
            support.changeToPage(PAGE_ID_CS);
        } else {
            FAQPage faqPage = new FAQPage(support);
            support.addPage(faqPage);
            // Each page sets its own id, which onPageSelected receives: PAGE_ID_FAQ or PAGE_ID_CS.
            CSPage csPage = new CSPage(support, flag);
            support.addPage(csPage);
            support.changeToPage(PAGE_ID_FAQ);
        }
    }

    public void onClick(View v) {
        if (v.getId() == R.id.btnLeft) {
            support.getCurrentPage().onLeftButtonClicked(v);
        } else if (v.getId() == R.id.btnRight) {
            support.getCurrentPage().onRightButtonClicked(v);
        }
    }

    /**
     * Labels come from the page and icons depend on the id. FAQ gets a close icon on the left and
     * no right icon. Chat gets close when it is the only page and otherwise an arrow back to FAQ,
     * plus a photo icon on the right. Any other id leaves the icons as they were.
     */
    public void onPageSelected(int id) {
        BasePage page = support.getCurrentPage();

        tvTitle.setText(page.getTitle());
        btnLeft.setText(page.getLeftButtonText());
        btnRight.setText(page.getRightButtonText());

        if (id == PAGE_ID_FAQ) {
            btnLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bfcs_ic_close, 0, 0, 0);
            btnRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else if (id == PAGE_ID_CS) {
            if (flag) {
                btnLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bfcs_ic_close, 0, 0, 0);
            } else {
                btnLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bfcs_ic_arrow_faq_btn, 0, 0, 0);
            }
            btnRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bfcs_ic_chat_photo, 0, 0, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onActivityResultCallback(requestCode, resultCode, data);
    }

    @Override
    public void onActivityResultCallback(int requestCode, int resultCode, Intent data) {
        // Only the page that is current when the result arrives receives it.
        support.getCurrentPage().onActivityResultCallback(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        onActivityDestory();
    }

    @Override
    public void onActivityDestory() {
        // Pages are told of destruction only when FAQ and chat are both present; in chat-only mode
        // this loop is skipped.
        if(!flag){
            int size = support.getPageSize();
            for (int i = 0; i < size; i++) {
                support.getPage(i).onActivityDestory();
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When the page consumes the key, super.onKeyUp is skipped, so the default back
            // handling does not run.
            if (onClickBackKey(event))
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * 子类重写次方法，对返回按钮进行拦截 如果消耗了返回事件返回true，否则false
     */
    public boolean onClickBackKey(KeyEvent event) {
        return support.getCurrentPage().onClickBackKey(event);
    }


    /**
     * 显示客服入口
     *
     * @param context 上下文
     * @param userId  外部用户ID
     */
    public static void onAction(Context context, String userId, String nickName) {
        // No flag extra is set, so setUserInfo reads the default false and builds both the FAQ and
        // chat pages, as CSInterface.show does.
        Intent intent = new Intent();
        intent.putExtra(CSInterface.KEY_USER_ID, userId);
        intent.putExtra(CSInterface.KEY_USER_NAME, nickName);
        intent.setClass(context, CSMActivity.class);
        context.startActivity(intent);
    }
}
