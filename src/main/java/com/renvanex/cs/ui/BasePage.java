/*
 * Base for screens built as views inside an activity supplied by PageSupport. Each page inflates
 * its layout into itself and exposes a title and left and right button labels. Overridable hooks
 * receive button clicks, the back key, page selection, activity results and activity destruction,
 * and most defaults do nothing. A Handler bound to the page lets showToastMessage be called from
 * other threads.
 */
package com.renvanex.cs.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.renvanex.cs.common.DeviceUtils;

public abstract class BasePage extends FrameLayout implements View.OnClickListener, PageId, Handler.Callback
{
    protected PageSupport support;

    protected Context context;

    /**
     * Built in the constructor with this page as its Handler.Callback; Handler(Callback) binds to
     * the constructing thread's Looper, so a page must be created on a thread that has one.
     */
    protected Handler handler;

    protected Object data;

    /**
     * setData函数, 子类可选重载, data由主页面传递给子页面
     *
     * @param data
     */
    public void setData(Object data)
    {
        this.data = data;
    }

    public abstract String getTitle();

    /** 获取左边按钮的文字 */
    public String getLeftButtonText()
    {
        return "";
    }

    /** 获取右边按钮的文字 */
    public String getRightButtonText()
    {
        return "";
    }

    /*
     * (主页面)左边按钮点击事件
     */
    public void onLeftButtonClicked(View v)
    {
        DeviceUtils.hideKeyboard(v);
    }

    /*
     * (主页面)右边按钮点击事件
     */
    public void onRightButtonClicked(View v)
    {
        DeviceUtils.hideKeyboard(v);
    }

    /**
     * 设置选中的页面Id.
     */
    public void onPageSelected(int pageId)
    {
        Log.d("BasePage", "selected page " + pageId);
    }

    /**
     * 返回键点击事件
     */
    public boolean onClickBackKey(KeyEvent event)
    {
        return false;
    }

    /**
     * 处理页面Activity销毁事件
     */
    public void onActivityDestory()
    {
    }

    // activity on result call back
    public void onActivityResultCallback(int requestCode, int resultCode, Intent data)
    {
        Log.d("BasePage", "onActivityResult " + requestCode);
    }

    public BasePage(PageSupport support)
    {
        super(support.getContext());
        this.support = support;
        context = getContext();
        handler = new Handler(this);
    }

    public BasePage(PageSupport support, int layoutId)
    {
        this(support);
        // Inflated with this page as parent for layout params but not attached, then added
        // explicitly as the page's single child.
        View view = LayoutInflater.from(context).inflate(layoutId, this, false);
        addView(view);
    }

    public void showToastMessage(final String msg)
    {
        // The toast is posted through handler, so listener callbacks running on another thread can
        // call this.
        handler.post(new Runnable() {

            @Override
            public void run()
            {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Requires the PageSupport context to be an Activity; any other Context type throws
     * ClassCastException here.
     */
    public void closeSelf()
    {
        ((Activity) context).finish();
    }

    @SuppressWarnings("unchecked")
    public <T> T castViewById(int id)
    {
        // The result type is inferred from the assignment, so a mismatched view type fails with
        // ClassCastException at the caller.
        return (T) findViewById(id);
    }

    public boolean isShowing()
    {
        return context == null ? false : !((Activity) context).isFinishing();
    }

    protected void setSelectAllOnFocus(final EditText et)
    {
        et.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // Select-all is turned on only at the first click, so focus gained before any
                // click does not select the text.
                et.setSelectAllOnFocus(true);
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        return false;
    }

}
