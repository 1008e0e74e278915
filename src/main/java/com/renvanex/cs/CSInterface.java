/*
 * Plugin entry point for the customer-service screen: it reports the plugin's name and versions,
 * and on init starts a background FAQ config fetch and then fills the generated resource id
 * classes by reflection. Its two exported functions open CSMActivity with the user id and
 * nickname, differing only in the boolean flag extra that decides whether the FAQ page is shown.
 */
package com.renvanex.cs;

import android.content.Context;
import android.content.Intent;

import com.renvanex.cs.common.ResourceManger;
import com.renvanex.ymnsdk.feature.YmnPluginWrapper;
import com.renvanex.ymnsdk.feature.protocol.YFunction;
import com.renvanex.ymnsdk.feature.protocol.YPlugin;
import com.renvanex.ymnsdk.plugin.cs.R;

import java.lang.reflect.Field;

/**
 * 程序入口
 *
 */
@YPlugin(entrance= YPlugin.Entrance.CONTEXT, strategy= YPlugin.Policy.FORCE)
public class CSInterface extends YmnPluginWrapper{

    /**
     * Intent extra keys shared with CSMActivity, which reads them back in setUserInfo.
     */
    public  static final String KEY_USER_ID = "userId";
    public static final String KEY_USER_NAME = "userName";
    public static final String KEY_FLAG = "flag";

    @Override
    public String getPluginId() {
        return "";
    }

    @Override
    public String getPluginName() {
        return "cs";
    }

    @Override
    public int getPluginVersion() {
        return 10;
    }

    @Override
    public String getSdkVersion() {
        return "2.0.0";
    }

    /**
     * 初始化
     * */
    @Override
    public void onInit(Context context) {
        super.onInit(context);
        // The request runs on FAQHelper's thread pool, so onInit does not wait for the network.
        FAQHelper.getInstance().requestFaqConfig(context, 0);
        initR(context);
    }

    public void initR(Context context){
        setIds(context, R.layout.class);
        setIds(context, R.id.class);
        setIds(context, R.anim.class);
        setIds(context, R.dimen.class);
        setIds(context, R.color.class);
        setIds(context, R.drawable.class);
    }
    
    /**
     * Overwrites every declared field of one R inner class with the id looked up by field name and
     * the class's simple name; for example, a field of R.layout is resolved with the type
     * "layout". A field that fails is printed and skipped, and the loop goes on.
     */
    private void setIds(Context context, Class<?> cls){
        Field[] fields=cls.getDeclaredFields();
        for(Field f:fields){
            f.setAccessible(true);
            try {
                f.set(null, ResourceManger.getId(context, f.getName(), cls.getSimpleName()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 页面显示入口
     *
     * @param userId   外部用户ID
     * @param nickName 用户昵称
     * */

    @YFunction(name="cs_show")
    public void show(String userId, String nickName){
        Intent intent = new Intent();
        intent.putExtra(KEY_USER_ID,userId);
        intent.putExtra(KEY_USER_NAME,nickName);
        // False builds the FAQ and chat pages and starts on FAQ; showClient passes true for the
        // chat page alone.
        intent.putExtra(KEY_FLAG, false);
        intent.setClass(getContext(), CSMActivity.class);
        getContext().startActivity(intent);
    }
    
    @YFunction(name="cs_show_client")
    public void showClient(String userId, String nickName){
        Intent intent = new Intent();
        intent.putExtra(KEY_USER_ID,userId);
        intent.putExtra(KEY_USER_NAME,nickName);
        intent.putExtra(KEY_FLAG, true);
        intent.setClass(getContext(), CSMActivity.class);
        getContext().startActivity(intent);
    }
}
