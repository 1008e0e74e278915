/*
 * Page ids and the lifecycle callbacks a page gets from its host: selection, back key, activity
 * destruction and activity result, all given defaults in BasePage.
 */
package com.renvanex.cs.ui;

import android.content.Intent;
import android.view.KeyEvent;

public interface PageId
{
    /** 帮助界面ID */
    public static final int PAGE_ID_FAQ = 0;

    /** 客服界面ID */
    public static final int PAGE_ID_CS = 1;

    public void onPageSelected(int pageId);

    /**
     * 返回键点击事件
     */
    public boolean onClickBackKey(KeyEvent event);

    /**
     * 处理页面Activity销毁事件
     */
    public void onActivityDestory();
    
    //activity on result call back
    public void onActivityResultCallback(int requestCode, int resultCode, Intent data);
}
