/*
 * Drives a customer-service chat session with a remote server as a process-wide singleton. init
 * stores the context, loads an optional word filter from assets, asks the server to close any
 * queue entry or talk session saved by an earlier run, and requests a client id. Each step's
 * callback moves a shared volatile status from idle through inited, queuing and talking to voted.
 * Every polling loop on the fixed pool runs only while the status allows it, so setting it back to
 * idle stops them. Server replies reach registered listeners on the main thread, and messages and
 * votes are accepted only while talking.
 */
package com.renvanex.cs;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.renvanex.cs.entity.ChatEntity;
import com.renvanex.cs.net.CloseQueRequest;
import com.renvanex.cs.net.CloseTalkSessionRequest;
import com.renvanex.cs.net.CreateConnRequest;
import com.renvanex.cs.net.InitRequest;
import com.renvanex.cs.net.LoopCloseConRequest;
import com.renvanex.cs.net.LoopCreateTalkRequest;
import com.renvanex.cs.net.LoopGetMessageRequest;
import com.renvanex.cs.net.LoopGetQueRequest;
import com.renvanex.cs.net.LoopPushVoteRequest;
import com.renvanex.cs.net.SendMessageRequest;
import com.renvanex.cs.net.SendPictureRequest;
import com.renvanex.cs.net.VoteRequest;
import com.renvanex.cs.utils.TimeUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * crmhelper
 * 请先setUserInfo后调用init方法
 * 再注册监听: addListener 里面回调相关信息
 * 然后connect 连接服务器
 * 开始发起会话后开启三个循环线程
 * 1.循环检测自己是否被关闭，如果关闭，停止所有循环
 * 2.循环获取消息
 * 3.循环检测客服是否发起满意度投票
 * 之后通过sendMessage 发送消息 调用回调
 */
public class CRMHelper {
    /**
     * Session states held in status and compared with ==. Idle is both the start state and the
     * state the close callbacks return to, which ends the polling loops.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_INITED = 1;
    public static final int STATUS_QUEUING = 2;
    public static final int STATUS_TALKING = 3;
    public static final int STATUS_VOTED = 4;
    public static final int STATUS_CLOSED = 5;

    /**
     * Written from request callbacks and read by loop threads on the pool. Volatile makes each
     * write visible to other threads, so a loop's while test can notice a change and exit.
     */
    private volatile int status = STATUS_IDLE;

    private static final String TAG = CRMHelper.class.getSimpleName();
    /**
     * Bound to the main looper, so listener callbacks, send results and toasts run on the UI
     * thread whichever pool thread produced them.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    private Context mContext;

    /**
     * Copy-on-write, so notifyMsg can iterate while add or remove runs on another thread without a
     * ConcurrentModificationException.
     */
    List<CRMListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Seven fixed threads are shared by one-shot requests and long-running polls. A poll holds its
     * thread until status changes, and tasks beyond seven wait in the pool's queue.
     */
    ExecutorService threadPool = Executors.newFixedThreadPool(7);


    private static CRMHelper instance = null;


    /**
     * Defaults are sent when setUserInfo is not called before init. mVersion is passed with every
     * message poll.
     */
    private String mUserId = "108219687";
    private String mNickname = "bfcs_default_name";
    private String mVersion = "210";
    /**
     * Ids returned by the server. conRequestId names the queue entry that disConnect closes while
     * queuing; talkSessionId names the session used by sends, votes, polls and closing.
     */
    private String conRequestId;
    private String talkSessionId;
    /**
     * Stays minus one until the server reports a positive queue position. Listeners read it
     * through getQueueLength after a queuing notice.
     */
    private int queueLength = -1;
    private String agentId;
    private String agentName;
    private String mClientId;
    private String time;

    public String getAgentName() {
        return agentName;
    }

    public int getQueueLength() {
        return queueLength;
    }

    /**
     * Created in init and used to persist the current ids so the next init can close them. It is
     * null until init runs.
     */
    CRMConfig config;


    /**
     * Lazily creates one shared instance. The second null check inside the lock stops two threads
     * that both pass the first check from each creating one.
     */
    public static CRMHelper getInstance() {
        if (instance == null) {
            synchronized (CRMHelper.class) {
                if (instance == null) {
                    instance = new CRMHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before init, because init sends mUserId and the init callback connects with
     * mNickname.
     */
    public void setUserInfo(String userId, String nickName) {
        this.mUserId = userId;
        this.mNickname = nickName;
    }


    /**
     * Can be called again: config and words are rebuilt each time, but the init request is skipped
     * when status is already inited. On success, initCallback stores the client id and calls
     * connect itself.
     */
    public void init(Context context) {
        this.mContext = context;
        config = new CRMConfig(context);
        initWords(context);
        // Queued before the init request, but cleanup and init run on separate pool threads, so
        // their server calls are not ordered against each other.
        disConnectLastOpt();
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Checked on the pool thread rather than at submission, so a status reached in
                // between still suppresses the request.
                if (status != STATUS_INITED) {
                    new InitRequest(mContext, initCallback, mUserId).doRequestSync();
                }
            }
        });
    }

    /**
     * Prints a message and does nothing unless status is inited. connectInThread checks again
     * because the status can change between queuing the task and running it.
     */
    public void connect(String nickName) {
        if (status == STATUS_INITED) {
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    connectInThread(nickName);
                }
            });
        } else {
            System.out.println("CRMHelper 未初始化成功");
        }
    }

    private void connectInThread(String nickName) {
        if (status == STATUS_INITED) {
            new CreateConnRequest(mContext, createConCallback, mClientId, nickName).doRequestSync();
        }
    }

    /**
     * Starts one task that checks every five seconds whether the agent closed the session. It runs
     * while talking or voted, so it outlives the vote poll and stops only when status moves
     * elsewhere.
     */
    public void startCloseConLoop(){
        if(status==STATUS_TALKING){
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    while (status == STATUS_TALKING|| status == STATUS_VOTED) {
                        // The flag is set here and cleared only by loopCloseCallback, so a new
                        // check is sent only after the previous one has reported back. Until then
                        // the loop just sleeps.
                        if(!onLoopCloseConn){
                            onLoopCloseConn = true;
                            new LoopCloseConRequest(mContext, loopCloseCallback, mClientId,talkSessionId).doRequestSync();
                        }
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Picks the close request by status: the queue entry while queuing, the talk session while
     * talking or voted, and nothing in any other state. Both callbacks set status to idle even on
     * failure, which ends the loops.
     */
    public void disConnect() {
        if (status == STATUS_QUEUING) {
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    new CloseQueRequest(mContext,closeQueCallback,conRequestId).doRequestSync();
                }
            });
        }
        if (status == STATUS_TALKING || status == STATUS_VOTED) {
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    new CloseTalkSessionRequest(mContext, closeTalkSessionCallback,  talkSessionId).doRequestSync();
                }
            });
        }
    }

    /**
     * Closes a queue entry and a talk session whose ids an earlier run saved through config. The
     * stored id is removed on success and on failure alike, so each stale id gets one close
     * attempt here.
     */
    private void disConnectLastOpt(){
        // Read into a final local because the task runs later on another thread and must close
        // exactly this id.
        final String lastRequestId=config.getLastConRequestId();
        if (!TextUtils.isEmpty(lastRequestId)) {
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    new CloseQueRequest(mContext, new CloseQueRequest.Callback() {
                        @Override
                        public void onSuccess() {
                            Log.e("CRM", "removeLastConRequestId success " + lastRequestId);
                            config.removeLastConRequestId();
                        }

                        @Override
                        public void onFail(int code, String msg) {
                            config.removeLastConRequestId();
                        }
                    }, lastRequestId).doRequestSync();
                }
            });
        }

        final String lastTalkId=config.getLastTalkSessionId();
        if (!TextUtils.isEmpty(lastTalkId)) {
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    new CloseTalkSessionRequest(mContext, new CloseTalkSessionRequest.Callback() {
                        @Override
                        public void onSuccess() {
                            Log.e("CRM", "removeLastTalkSessionId success " + lastTalkId);
                            config.removeLastTalkSessionId();
                        }

                        @Override
                        public void onFail(int code, String msg) {
                            config.removeLastTalkSessionId();
                        }
                    }, lastTalkId).doRequestSync();
                }
            });
        }
    }


    public interface SendMessageCallback{
        void onSuccess();
        void onFail(int code,String msg);
    }

    /**
     * Sends only while talking. In voted or any other state the user sees a toast and smCallback
     * is never called. Content is sent as given, without filterMsg, and smCallback must not be
     * null because both outcomes call it.
     */
    public void sendMessage(final  ChatEntity chatEntity, final SendMessageCallback smCallback) {

        if (status == STATUS_TALKING) {
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    SendMessageRequest.Callback callback=new SendMessageRequest.Callback() {
                        @Override
                        public void onSuccess() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                   smCallback.onSuccess();
                                }
                            });
                        }

                        @Override
                        public void onFail(final int code,final String msg) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    smCallback.onFail(code,msg);
                                }
                            });
                        }
                    };
                    // Sends the entity's own timestamp and content. mClientId comes from the init
                    // callback and talkSessionId from the create-talk callback.
                    new SendMessageRequest(mContext, callback, mClientId
                            , talkSessionId, chatEntity.timestamp, chatEntity.content).doRequestSync();

                }
            });
        } else {
            showToast(0, "客服未连接，请稍候");
        }
    }

    /**
     * Same flow as sendMessage, but through SendPictureRequest; content carries whatever the
     * caller put in the entity for the picture.
     */
    public void sendPicture(final ChatEntity chatEntity, final SendMessageCallback smCallback) {

        if (status == STATUS_TALKING) {
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    SendPictureRequest.Callback callback=new SendPictureRequest.Callback() {
                        @Override
                        public void onSuccess() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    smCallback.onSuccess();
                                }
                            });
                        }

                        @Override
                        public void onFail(final int code,final String msg) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    smCallback.onFail(code,msg);
                                }
                            });
                        }
                    };
                    new SendPictureRequest(mContext, callback, mClientId
                            , talkSessionId, chatEntity.timestamp, chatEntity.content).doRequestSync();

                }
            });
        } else {
            showToast(0, "客服未连接，请稍候");
        }
    }




    /**
     * Polls for agent messages every three seconds while talking or voted. It sleeps before each
     * poll, so the first request goes out three seconds after the session starts.
     */
    public void startGetMessageLoop() {
        if (status == STATUS_TALKING) {
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    while (status == STATUS_TALKING|| status == STATUS_VOTED) {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Cleared by loopMessageCallback on either outcome, so this loop keeps at
                        // most one message poll outstanding.
                        if(!onLoopGetMsg){
                            onLoopGetMsg= true;
                            new LoopGetMessageRequest(mContext, loopMessageCallback, talkSessionId, mVersion).doRequestSync();
                        }
                    }
                }
            });
        }
    }

    /**
     * Checks every five seconds whether the agent asked for a rating. Unlike the other two loops
     * it runs only while talking, so it ends once a vote succeeds and status becomes voted.
     */
    private void startPushVoteLoop() {
        if (status == STATUS_TALKING) {
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    while (status == STATUS_TALKING) {
                        if(!onLoopGetVote){
                            onLoopGetVote= true;
                            new LoopPushVoteRequest(mContext, loopVoteCallback, talkSessionId).doRequestSync();
                        }
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Shorthands for vote with a fixed rating. The no-argument vote sends the very good rating
     * with an empty comment.
     */
    public void goodVote(String content){
        vote(VoteRequest.VOTE_LEVEL_VERY_GOOD, content);
    }
    public void badVote(String content){
        vote(VoteRequest.VOTE_LEVEL_VERY_BAD, content);
    }
    public void middleVote(String content){
        vote(VoteRequest.VOTE_LEVEL_MIDDLE, content);
    }
    public void vote(){
        vote(VoteRequest.VOTE_LEVEL_VERY_GOOD, "");
    }
    /**
     * Does nothing unless talking. A successful vote is followed by a chat message built from
     * getVoteContent; only when that message is sent does status become voted and listeners get
     * the entity to display. A failure at either step is only printed and leaves status at
     * talking.
     */
    public void vote( int rating,final  String comments) {
        if (status == STATUS_TALKING) {
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // Built before the request, so the message text uses the placeholder for an
                    // empty comment while VoteRequest receives comments unchanged.
                    final String msg = getVoteContent(rating, comments);
                    VoteRequest.Callback voteCallback = new VoteRequest.Callback() {
                        @Override
                        public void onSuccess() {
                            System.out.println("CRMHelper 点评成功，同时发送评论的消息");
                            final ChatEntity entity = new ChatEntity(ChatEntity.CHATTYPE_FROM_USER
                                    , TimeUtils.getCurrentTimeMillis(), msg);
                            // sendMessage checks status again and sends only if it is still
                            // talking. Its callbacks are posted to the main thread, so the switch
                            // to voted happens there.
                            sendMessage(entity, new SendMessageCallback() {
                                @Override
                                public void onSuccess() {
                                    status = STATUS_VOTED;
                                    notifyMsg(CRMListener.CODE_ID_VOTE_MSG_NOTIFY, entity);
                                }

                                @Override
                                public void onFail(int code, String msg) {
                                    System.out.println("CRMHelper voteMsgCallback 失败："+msg);
                                }
                            });
                        }

                        @Override
                        public void onFail(int code, String msg) {
                            System.out.println("CRMHelper 点评失败：" + msg);
                        }
                    };
                    new VoteRequest(mContext, voteCallback, talkSessionId, rating, comments).doRequestSync();

                }
            });
        }
    }

    /**
     * Posts one runnable per listener to the main looper. Listeners therefore run on the UI
     * thread, in registration order, after the calling thread has moved on.
     */
    private void notifyMsg(int code, Object obj) {
        for (final CRMListener listener : listeners) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCallback(code, obj);
                }
            });
        }
    }

    /**
     * rating is used as an index into VoteRequest.VOTE_MSG, so it must lie within that array. A
     * null or empty comment is replaced by a placeholder word.
     */
    public String getVoteContent(int rating, String comments) {
        if (TextUtils.isEmpty(comments)) {
            comments = "无";
        }
        return "评论：" + VoteRequest.VOTE_MSG[rating] + " 备注：" + comments;
    }

    /**
     * Duplicates are detected with equals, so adding the same listener twice registers it once,
     * and it is notified once per event.
     */
    public void addListener(CRMListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CRMListener listener) {
        listeners.remove(listener);
    }

    //-----------words start------
    private static final String WORDS_FILENAME = "words.json";
    /**
     * Static, so the filter list is shared across the process and replaced whenever init loads the
     * asset.
     */
    private static List<String> words = new ArrayList<>();

    /**
     * Without the asset the list keeps what it held before, which is empty on first use, and
     * filterMsg then returns text unchanged.
     */
    private void initWords(Context context) {
        if (isWordsFileExist(context)) {
            loadWords(context);
        }
    }

    /**
     * Reads the whole asset as a JSON array of strings and trims each word. Lines are joined
     * without separators, which JSON tolerates because newlines are only whitespace between
     * tokens. The old list is cleared only after the text parses, so a malformed file keeps the
     * previous words.
     */
    private void loadWords(Context context) {

        BufferedReader br = null;
        try {
            AssetManager am = context.getAssets();
            br = new BufferedReader(new InputStreamReader(am.open(WORDS_FILENAME)));
            StringBuffer sb = new StringBuffer();

            for (String line = null; (line = br.readLine()) != null; ) {
                sb.append(line);
            }
            JSONArray array = new JSONArray(sb.toString());
            words.clear();
            for (int i = 0; i < array.length(); i++) {
                words.add(array.getString(i).trim());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {

                }
            }
        }

    }

    /**
     * Lists only the top level of the assets, so the file is found only at the asset root. A
     * listing failure counts as absent.
     */
    private boolean isWordsFileExist(Context context) {
        try {
            String[] fileNames = context.getAssets().list("");
            for (String fileName : fileNames) {
                if (fileName.equals(WORDS_FILENAME)) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Applies each word in list order, so each word is matched against the output of the
     * replacements before it. msg must not be null while the list has words, because contains
     * would throw.
     */
    public String filterMsg(String msg) {
        for (String word : words) {
            msg = replaceWord(msg, word);
        }
        return msg;
    }

    /**
     * Replaces every occurrence with as many asterisks as the word has characters, so message
     * length is kept: word abc in xabcyabc gives x***y***.
     */
    private String replaceWord(String msg, String word) {
        if (msg.contains(word)) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < word.length(); i++) {
                sb.append('*');
            }
            msg = msg.replace(word, sb.toString());
        }
        return msg;
    }

    //-----------words end------

    private void showToast(final int code, final String msg) {
        // Callers run on pool threads, so the toast is posted to the main handler and uses the
        // context stored by init.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }




    //----------循环体----------
    boolean onLoopGetQueue;
    /**
     * Each flag marks a request in flight for one loop. The loop sets it before sending and the
     * matching callback clears it in both onSuccess and onFail, so a loop does not send again
     * until the previous request has reported back.
     */
    boolean onLoopGetMsg;
    boolean onLoopCreateTalk;
    boolean onLoopCloseConn;
    boolean onLoopGetVote;
    //---------Callback-------
    private InitRequest.Callback initCallback = new InitRequest.Callback() {
        @Override
        public void onSuccess(String clientId) {
            // Status is set before connect because connect ignores every state but inited. The
            // client id stored here is sent with the later connect, create-talk, send and
            // close-check requests.
            status = STATUS_INITED;
            mClientId = clientId;
            connect(mNickname);
            Log.v(TAG,"clientId:"+clientId);

        }

        @Override
        public void onFail(int code, String msg) {
            // Listeners learn of the failure, but no retry is made here; init has to be called
            // again.
            status = STATUS_IDLE;
            notifyMsg(CRMListener.CODE_ID_INIT_FAILUE, null);
        }
    };

    private CreateConnRequest.Callback createConCallback = new CreateConnRequest.Callback() {
        @Override
        public void onSuccess(int queueN, String requestId) {
            // Listeners hear of the connection before status changes. The request id is persisted
            // at once, so a later init can still close this queue entry if the app stops while
            // queuing.
            notifyMsg(CRMListener.CODE_ID_CONNECT_SUCCESS, null);
            conRequestId = requestId;
            config.saveLastConRequestId(conRequestId);
            // Only a positive position is recorded; zero or less leaves queueLength as it was and
            // sends no queuing notice.
            if (queueN > 0) {
                queueLength = queueN;
                notifyMsg(CRMListener.CODE_ID_CS_QUEUING, null);
            }
            // If status changed in the meantime, for example a disconnect set it to idle, no
            // polling starts.
            if (status == STATUS_INITED) {
                status = STATUS_QUEUING;
            } else {return;}

            // Runs on the thread that delivered the callback and holds it while queuing, polling
            // every four seconds for an assigned agent and for the queue position. It ends when
            // createTalkCallback switches to talking or a close callback sets idle.
            while (true) {
                if (status != STATUS_QUEUING) {break;}
                if(!onLoopCreateTalk){
                    onLoopCreateTalk= true;
                    new LoopCreateTalkRequest(mContext, createTalkCallback, mClientId).doRequestSync();
                }
                if(!onLoopGetQueue){
                    onLoopGetQueue= true;
                    new LoopGetQueRequest(mContext, getQueCallback, conRequestId).doRequestSync();
                }
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFail(int code, String msg) {
            System.out.println("创建会话失败：" + msg + "(" + code + ")");
            notifyMsg(CRMListener.CODE_ID_CONNECT_FAILUE, null);
            // A failed connect waits 3 seconds and retries in a new pool task, so the stack does not
            // grow; connect sends nothing unless the status is still inited, which ends the retries
            // once the status changes.
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            connect(mNickname);
        }
    };

    /**
     * 当onLoopGetQueue结束进入这里
     */
    private LoopGetQueRequest.Callback getQueCallback = new LoopGetQueRequest.Callback() {
        // The status parameter shadows the field, which is why the field is read through
        // CRMHelper.this.
        @Override
        public void onSuccess(String status, int queueN) {
            onLoopGetQueue=false;
            if (CRMHelper.this.status != STATUS_QUEUING) {
                System.out.println("CRMHelper 连接已关闭");
                return;
            }
            // Listeners are notified only on a change: a position of 3 followed by 3 sends
            // nothing, while 3 followed by 2 sets queueLength to 2 and sends one queuing notice.
            if (queueN != queueLength) {
                queueLength = queueN;
                notifyMsg(CRMListener.CODE_ID_CS_QUEUING, null);
            }
        }

        @Override
        public void onFail(int code, String msg) {
            onLoopGetQueue=false;
            System.out.println("CRMHelper LoopGetQue Error:"+msg);
        }
    };

    private LoopCreateTalkRequest.Callback createTalkCallback = new LoopCreateTalkRequest.Callback() {
        @Override
        public void onSuccess(String agentId, String agentName, String clientId, String sessionId, String time) {
            onLoopCreateTalk=false;
            // Ignored unless still queuing, so an agent assignment that arrives after a disconnect
            // does not reopen the session.
            if (status != STATUS_QUEUING) {
                System.out.println("CRMHelper 连接已关闭");
                return;
            }
            // Switching to talking first ends the queue loop at its next check and satisfies the
            // talking checks in the three start methods called below. The session id is persisted
            // so a later init can close it.
            status = STATUS_TALKING;
            CRMHelper.this.agentId = agentId;
            CRMHelper.this.agentName = agentName;
            CRMHelper.this.time = time;
            System.out.println("CRMHelper LoopCreateConRequest:" + clientId + " mClientId:" + mClientId);
            talkSessionId = sessionId;
            config.saveLastTalkSessionId(talkSessionId);
            notifyMsg(CRMListener.CODE_ID_CS_CONNECTED, null);
            startGetMessageLoop();
            startCloseConLoop();
            startPushVoteLoop();
        }

        @Override
        public void onFail(int code, String msg) {
            onLoopCreateTalk=false;
            System.out.println("CRMHelper LoopCreateCon Error:"+msg);
        }
    };

    /**
     * 客服主动关闭连接时回到空闲状态，失败时只结束本次检测
     */
    private LoopCloseConRequest.Callback loopCloseCallback = new LoopCloseConRequest.Callback() {
        @Override
        public void onSuccess() {
            onLoopCloseConn=false;
            System.out.println("CRMHelper loopCloseCallback Success: 客服主动关闭连接");
            // Status goes to idle without removing the stored session id, so the next init still
            // sends a close for it. Idle also ends the message and close-check loops.
            status = STATUS_IDLE;
        }

        @Override
        public void onFail(int code, String msg) {
            onLoopCloseConn=false;
            System.out.println("CRMHelper loopCloseCallback Fail:" + msg);
        }
    };

    private CloseQueRequest.Callback closeQueCallback = new CloseQueRequest.Callback() {
        @Override
        public void onSuccess() {
            System.out.println("CRMHelper CloseQue Success 队列中退出排队");
            // The stored request id is removed only on success. On failure it stays, so
            // disConnectLastOpt tries to close it again at the next init; either way status
            // becomes idle.
            status = STATUS_IDLE;
            config.removeLastConRequestId();
        }

        @Override
        public void onFail(int code, String msg) {
            System.out.println("CRMHelper CloseQue Error" + msg);
            status = STATUS_IDLE;
        }
    };

    private CloseTalkSessionRequest.Callback closeTalkSessionCallback = new CloseTalkSessionRequest.Callback() {
        @Override
        public void onSuccess() {
            System.out.println("CRMHelper Close Con Success 客服对话中退出会话");
            // As with the queue close, only success removes the stored session id. Failure still
            // sets idle, which ends the session loops.
            status = STATUS_IDLE;
            config.removeLastTalkSessionId();
        }

        @Override
        public void onFail(int code, String msg) {
            System.out.println("CRMHelper Close Con Error" + msg);
            status = STATUS_IDLE;
        }
    };


    private long lastMsgTime = 0;
    private LoopGetMessageRequest.Callback loopMessageCallback = new LoopGetMessageRequest.Callback() {
        @Override
        public void onSuccess(List<LoopGetMessageRequest.MessageItem> msgList) {
            onLoopGetMsg=false;
            if (msgList == null || msgList.isEmpty()) {
                return;
            }
            LinkedList<ChatEntity> chatEntities = new LinkedList<>();

            // Items are accepted only when strictly newer than the last accepted time, in list
            // order. With lastMsgTime 100 and times 90, 120, 110, only 120 is kept and lastMsgTime
            // becomes 120, so 110 is dropped. Accepted content passes through filterMsg.
            for (LoopGetMessageRequest.MessageItem item : msgList) {
                if (item.time > lastMsgTime) {
                    ChatEntity entity = new ChatEntity();
                    entity.chatType = ChatEntity.CHATTYPE_FROM_CS;
                    entity.timestamp = item.time;
                    entity.content = filterMsg(item.content);
                    chatEntities.add(entity);
                    lastMsgTime = item.time;
                }
            }

            // Listeners get one notice carrying the whole batch, and none when every item was old.
            if(!chatEntities.isEmpty()) {
                notifyMsg(CRMListener.CODE_ID_MSG_NOTIFY, chatEntities);
            }
        }

        @Override
        public void onFail(int code, String msg) {
            onLoopGetMsg=false;
            System.out.println("CRMHelper LoopGetMessageRequest Fail:" + msg);
        }
    };
    private LoopPushVoteRequest.Callback loopVoteCallback = new LoopPushVoteRequest.Callback() {
        @Override
        public void onSuccess() {
            // The poll keeps running while talking, so listeners can get this notice again on
            // later polls until a vote moves status to voted.
            onLoopGetVote=false;
            System.out.println("CRMHelper LoopPushVoteRequest Success: 客服发起满意度投票");
            notifyMsg(CRMListener.CODE_ID_START_VOTE, null);
        }

        @Override
        public void onFail(int code, String msg) {
            onLoopGetVote=false;
            System.out.println("CRMHelper LoopPushVoteRequest Fail:"+msg);
        }
    };
}
