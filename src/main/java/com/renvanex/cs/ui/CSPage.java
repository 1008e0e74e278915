/*
 * Customer-service chat screen that sends typed text and picked photos through CRMHelper and shows
 * history, confirmed messages, status tips and time stamps from one in-memory list. Setup is lazy:
 * the first onPageSelected creates the list and adapter, loads stored chats, then starts the
 * connection and registers for onCallback events, which append rows. While the vote window is
 * visible, the send button and text field serve the rating instead of chat. saveData writes the
 * list through ChatModel and only works after that first selection, and onActivityDestory saves,
 * unregisters, disconnects and closes the database.
 */
package com.renvanex.cs.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvanex.cs.CRMHelper;
import com.renvanex.cs.CRMListener;
import com.renvanex.cs.PickPhotoActivity;
import com.renvanex.cs.common.ResourceManger;
import com.renvanex.cs.entity.ChatEntity;
import com.renvanex.cs.entity.ChatModel;
import com.renvanex.cs.entity.DBHelper;
import com.renvanex.cs.net.VoteRequest;
import com.renvanex.cs.utils.ImageLoader;
import com.renvanex.cs.utils.TimeUtils;
import com.renvanex.ymnsdk.plugin.cs.R;

import java.util.LinkedList;
import java.util.List;

public class CSPage extends BasePage implements CRMListener
{
    /**
     * Matched in onActivityResultCallback to recognise the photo picker's result.
     */
    private static final int REQUEST_CODE_PICK_PHOTO = 1001;

    /**
     * Also used as a marker: the row click handler compares a row's content with this exact text
     * to decide whether to retry the connection.
     */
    private static final String TIP_CONNECT_FAILED = "创建连接失败，点击重试";

    private TextView btnSend;

    private EditText etMessage;

    private ListView lvChat;

    private TextView tvNoMessageNote;
    
    /**
     * Set from the constructor: true makes the left button unlabeled and close the activity; false
     * labels it for help and returns to the previous page.
     */
    private boolean flag;

    @Override
    public String getTitle()
    {
        return "客服";
    }

    public CSPage(PageSupport support,boolean closeSelf)
    {
        super(support, R.layout.bfcs_layout_cs);
        setId(PAGE_ID_CS);
        initViews(context);
        this.flag =closeSelf;
        // 加载数据源
        dbHelper = new DBHelper(context);
    }

    private void initViews(Context context)
    {
        tvNoMessageNote = castViewById(R.id.tvNoMessageNote);
        lvChat = castViewById(R.id.lvChat);
        btnSend = castViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);
        etMessage = castViewById(R.id.etMessage);
        initVoteWindow();
    }

    @Override
    public void onClick(View v)
    {

        // While the rating window shows, sending is blocked; text typed then is read as the vote
        // comment.
        if (isVoteMsg())
        {
            showToastMessage("请选择满意度");
        }
        else
        {
            final String msg = etMessage.getText().toString();
            if (TextUtils.isEmpty(msg))
            {
                showToastMessage("消息不能为空");
            }
            else
            {
                final ChatEntity entity = ChatEntity.newUserChat(msg);
                CRMHelper.getInstance().sendMessage(entity, new CRMHelper.SendMessageCallback() {

                    @Override
                    public void onSuccess()
                    {
                        // mData is created only in initData, so a send confirmed before the page
                        // was first selected is not shown.
                        if (mData != null)
                        {
                            addChatTime();
                            // Content is filtered only after the send succeeded, so the row shows
                            // the filtered text, preceded by a time tip when one is due.
                            entity.content = CRMHelper.getInstance().filterMsg(entity.content);
                            mData.add(entity);
                            mAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFail(int code, String msg)
                    {
                        showToastMessage("发送消息失败，请重新发送");
                    }
                });
                // Cleared right after the request, before either callback runs, so a failed send
                // also leaves the box empty.
                etMessage.setText("");
            }
        }

    }

    @Override
    public String getLeftButtonText()
    {
    	return flag?"":"帮助";
    }

    @Override
    public void onLeftButtonClicked(View v)
    {
        super.onLeftButtonClicked(v);
        if(flag){
        	closeSelf();
        }else{
        	// The chat is saved before switching to the previous page.
        	saveData();
        	support.changeToLast();
        }
    }

    @Override
    public void onRightButtonClicked(View v)
    {
        super.onRightButtonClicked(v);
        // The chat is saved before the picker activity starts.
        saveData();
        // 发送图片
        Intent intent = new Intent(context, PickPhotoActivity.class);
        ((Activity)context).startActivityForResult(intent, REQUEST_CODE_PICK_PHOTO);
    }
    
    private void sendPicture(String file){
	    final ChatEntity entity = new ChatEntity();
	    entity.chatType = ChatEntity.CHATTYPE_FROM_USER_PHOTO;
	    entity.content = file;
	    // Photo rows carry the local file path as content, which getView hands to ImageLoader; no
	    // time tip is added for pictures.
	    entity.timestamp = TimeUtils.getCurrentTimeMillis();
	    CRMHelper.getInstance().sendPicture(entity, new CRMHelper.SendMessageCallback() {
			@Override
			public void onSuccess() {
                if (mData != null)
                {
                    mData.add(entity);
                    mAdapter.notifyDataSetChanged();
                }
			}
			@Override
			public void onFail(int code, String msg) {
				System.out.println("sendPicture fail:"+msg);
				showToastMessage("发送图片失败，请重新发送");
			}
	    });
    }

    @Override
	public void onPageSelected(int pageId)
    {
        super.onPageSelected(pageId);
        // initData is guarded by inited, so only the first selection loads history and connects.
        initData();
    }

    /**
     * True once mData and mAdapter exist; saveData does nothing while false, and onActivityDestory
     * resets it.
     */
    boolean inited;

    private void initData()
    {
        if (!inited)
        {
            inited = true;
            mData = new LinkedList<ChatEntity>();
            mAdapter = new MessageAdapter(context, mData);
            lvChat.setAdapter(mAdapter);
            // History is appended without a refresh; the refresh in initCRMHelper right after
            // redraws the list.
            loadData();
            initCRMHelper();
        }
    }

    /**
     * True from a connection attempt until the init-failed or connect-success callback; it blocks
     * a second attempt and makes row taps do nothing.
     */
    boolean initing;

    /**
     * Time of the last inserted time tip; starts at 0.
     */
    long lastTime;

    private void initCRMHelper()
    {
        if (!initing)
        {
            initing = true;
            showTipMessage("正在创建连接");
            // Scrolls to the last row, the connecting tip just added.
            lvChat.setSelection(mAdapter.getCount() - 1);
            mAdapter.notifyDataSetChanged();
            CRMHelper.getInstance().init(context);
            CRMHelper.getInstance().addListener(this);
        }
    }

    @SuppressWarnings("unchecked")
	@Override
    public void onCallback(int what, Object data)
    {
        // Events are dropped when ResourceManger.isVaildContent(context) is false, before mData is
        // touched.
        if (!ResourceManger.isVaildContent(context))
        {
            System.out.println("Context异常，不处理回调返回");
            return;
        }
        switch (what)
        {
        case CODE_ID_MSG_NOTIFY:
            addChatTime();
            // A batch of incoming messages gets at most one time tip in front of it.
            mData.addAll((List<ChatEntity>) data);
            break;
        case CODE_ID_START_VOTE:
            showVoteWindow();
            break;
        case CODE_ID_VOTE_MSG_NOTIFY:
            mData.add((ChatEntity) data);
            break;
        case CODE_ID_INIT_FAILUE:
            // With initing cleared, tapping this tip while it is the newest row starts a new
            // attempt.
            showTipMessage(TIP_CONNECT_FAILED);
            initing = false;
            break;
        case CODE_ID_CONNECT_SUCCESS:
            showTipMessage("创建连接成功，正在为您请求客服");
            initing = false;
            break;
        case CODE_ID_CS_QUEUING:
            showTipMessage("前面还有" + CRMHelper.getInstance().getQueueLength() + "位用户等待， 请不要退出，以免重新排队");
            break;
        case CODE_ID_CS_CONNECTED:
            showTipMessage(CRMHelper.getInstance().getAgentName() + "接受了你的请求，可以对话啦！");
            break;
        default:
            break;
        }
        // One refresh after every case, including unknown codes.
        mAdapter.notifyDataSetChanged();
    }

    private void showTipMessage(String msg)
    {
        ChatEntity entity = ChatEntity.newTipChat(msg);
        mData.add(entity);
        mAdapter.notifyDataSetChanged();
    }

    /*
     * 间隔60秒重新计算时间
     */
    private void addChatTime()
    {
        long currentTime = TimeUtils.getCurrentTimeMillis();
        // Example: last tip at 10:00:00; a message at 10:00:45 differs by 45,000 ms, under 60,000,
        // so no tip; one at 10:01:05 differs by 65,000 and gets a tip.
        if (currentTime - lastTime >= DEFAULT_TIME_TICK)
        {
            ChatEntity entity = new ChatEntity();
            entity.chatType = ChatEntity.CHATTYPE_SHOW_TIP;
            entity.timestamp = currentTime;
            entity.content = TimeUtils.formatTime(entity.timestamp);
            mData.add(entity);
            lastTime = currentTime;
        }
    }

    private void loadData()
    {
        List<ChatEntity> lists = ChatModel.load(dbHelper.getReadableDatabase());
        mData.addAll(lists);
    }

    private void saveData()
    {
        if (inited)
        {
            // The whole list is saved, then rows older than now minus 7 * 24 * 60,000 * 60 =
            // 604,800,000 ms, seven days, are deleted.
            ChatModel.save(dbHelper.getWritableDatabase(), mData);
            ChatModel.deleteBefore(dbHelper.getWritableDatabase(), TimeUtils.getCurrentTimeMillis() - 7 * 24 * DEFAULT_TIME_TICK * 60);
        }
    }

    DBHelper dbHelper;

    LinkedList<ChatEntity> mData;

    MessageAdapter mAdapter;

    @SuppressLint({ "ViewHolder", "InflateParams" })
    private class MessageAdapter extends BaseAdapter implements OnClickListener
    {
        // The same list object as mData, so appends to mData appear after notifyDataSetChanged.
        List<ChatEntity> mDataRef;
        LayoutInflater mLayoutInflater;

        public MessageAdapter(Context context, List<ChatEntity> messages)
        {
            mLayoutInflater = LayoutInflater.from(context);
            mDataRef = messages;
        }

        @Override
        public void notifyDataSetChanged()
        {
            // The empty-list note is toggled on every refresh, so it follows each append.
            super.notifyDataSetChanged();
            if (mDataRef.isEmpty())
            {
                tvNoMessageNote.setVisibility(View.VISIBLE);
            }
            else
            {
                tvNoMessageNote.setVisibility(View.GONE);
            }
        }

        @Override
        public int getCount()
        {
            return mDataRef.size();
        }

        @Override
        public ChatEntity getItem(int position)
        {
            return mDataRef.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final ChatEntity entity = mDataRef.get(position);
            // When isVaildContent fails, the passed convertView is returned as is.
            if (ResourceManger.isVaildContent(context))
            {
                // A fresh row is inflated for each of the four known types, since each type has
                // its own layout; other types keep convertView.
                switch (entity.chatType)
                {
                case ChatEntity.CHATTYPE_FROM_CS:
                    convertView = mLayoutInflater.inflate(R.layout.bfcs_view_item_chat_cs, null);
                    break;
                case ChatEntity.CHATTYPE_FROM_USER:
                    convertView = mLayoutInflater.inflate(R.layout.bfcs_view_item_chat_user, null);
                    break;
                case ChatEntity.CHATTYPE_SHOW_TIP:
                    convertView = mLayoutInflater.inflate(R.layout.bfcs_view_item_chat_tip, null);
                    break;
                case ChatEntity.CHATTYPE_FROM_USER_PHOTO:
                    convertView = mLayoutInflater.inflate(R.layout.bfcs_view_item_chat_photo, null);
                    break;
                default:
                    break;
                }

                if (ChatEntity.CHATTYPE_FROM_USER_PHOTO == entity.chatType)
                {
                    ImageView ivPhoto = convertView.findViewById(R.id.ivPhoto);
                    ImageLoader.getInstance().load(ivPhoto, entity.content);// 加载本地图片
                }
                else
                {
                    TextView tvMessage = convertView.findViewById(R.id.tvMassage);
                    // Content is parsed as HTML and reduced to trimmed plain text, so markup is
                    // not shown.
                    tvMessage.setText(Html.fromHtml(entity.content).toString().trim());
                }
                // The entity travels in the tag so onClick can tell which row was tapped.
                convertView.setTag(entity);
                convertView.setOnClickListener(this);
            }
            return convertView;
        }

        @Override
        public void onClick(View v)
        {
            final ChatEntity entity = (ChatEntity) v.getTag();
            // A row tap triggers a save, and not while a connection attempt is pending; the failure
            // tip, while it is the newest row, also retries the connection.
            if (entity != null && !initing)
            {
                saveData();
                // Identity check against the last list element: only the newest failure tip
                // retries, not older ones.
                if (entity == mData.getLast() && TIP_CONNECT_FAILED.equals(entity.content))
                {
                    initCRMHelper();
                }
            }
        }
    }

    /* ********** 聊天内容模块结束 ********* */

    private static final int DEFAULT_TIME_TICK = 60 * 1000;

    /* ********** 评价模块 ********* */
    View voteWindow;

    Button btnGood;

    Button btnNormal;

    Button btnBad;

    private void initVoteWindow()
    {
        voteWindow = castViewById(R.id.includeVoteWindow);
        ImageView closeIv = castViewById(R.id.closeIv);
        closeIv.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v)
            {
                hideVoteWindow();
                // The close icon hides the window, calls the no-argument vote and clears the text
                // field.
                CRMHelper.getInstance().vote();
                etMessage.setText("");
            }
        });
        btnGood = castViewById(R.id.btnGood);
        btnNormal = castViewById(R.id.btnNormal);
        btnBad = castViewById(R.id.btnBad);
        btnGood.setOnClickListener(voteBtnsClickListener);
        btnNormal.setOnClickListener(voteBtnsClickListener);
        btnBad.setOnClickListener(voteBtnsClickListener);
    }

    private OnClickListener voteBtnsClickListener = new OnClickListener() {

        @Override
        public void onClick(View v)
        {
            // btnGood, or any other view with this listener, keeps the top level.
            int level = VoteRequest.VOTE_LEVEL_VERY_GOOD;
            if (v == btnNormal)
            {
                level = VoteRequest.VOTE_LEVEL_MIDDLE;
            }
            else if (v == btnBad)
            {
                level = VoteRequest.VOTE_LEVEL_VERY_BAD;
            }
            String comments = etMessage.getText().toString();
            // 发送评价结果
            sendVoteMessage(level, comments);
        }

    };

    private void sendVoteMessage(int level, String comments)
    {
        CRMHelper.getInstance().vote(level, comments);
        // hideVoteWindow clears the field and restores the chat hint, so the comment is not later
        // sent as a message.
        hideVoteWindow();
    }

    private void showVoteWindow()
    {
        voteWindow.setVisibility(View.VISIBLE);
        etMessage.setHint("可在此处添加评价备注内容");
    }

    private boolean isVoteMsg()
    {
        return voteWindow.getVisibility() == View.VISIBLE;
    }

    private void hideVoteWindow()
    {
        // INVISIBLE keeps the window's space, and isVoteMsg treats anything but VISIBLE as hidden.
        voteWindow.setVisibility(View.INVISIBLE);
        etMessage.setText("");
        etMessage.setHint("请输入消息");
    }

    @Override
    public boolean onClickBackKey(KeyEvent event)
    {
        // Back behaves like the left button, and returning true consumes the key.
        onLeftButtonClicked(null);
        return true;
    }

    
    @Override
    public void onActivityDestory()
    {
        // Saving comes before closing dbHelper, since saveData needs the open database.
        saveData();
        CRMHelper.getInstance().removeListener(this);
        CRMHelper.getInstance().disConnect();
        dbHelper.close();
        inited = false;
    }


    @Override
    public void onActivityResultCallback(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_PICK_PHOTO && resultCode == Activity.RESULT_OK)
        {   
            // The picker returns a list of file paths under PICK_IMAGE_KEY; each is sent on its
            // own, and each success appends its own row.
            Bundle extras = data.getExtras();
            @SuppressWarnings("unchecked")
			List<String> files = (List<String>)(extras.get(PickPhotoActivity.PICK_IMAGE_KEY));
            for (String file : files) {
				sendPicture(file);
			}
        }
        else if (requestCode == REQUEST_CODE_PICK_PHOTO && resultCode == Activity.RESULT_CANCELED)
        {
            // The toast is shown directly here, not posted through handler.
            Toast.makeText(context, "取消选择图片", Toast.LENGTH_SHORT).show();
        }
    }
}
