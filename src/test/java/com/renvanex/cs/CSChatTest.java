/*
 * Drives the customer-service chat pages under Robolectric against local servers that CsHost
 * starts with a given number of agents. The tests cover connect and queue tips, word-filtered
 * text, agent messages, voting, picture picking, history saved in the database, and closing
 * sessions on leave and at the next init. The page is worked by clicking its views and read
 * through the ChatEntity rows of its list. The server is steered and inspected through its /agent/
 * endpoints and hit counts. Host.waitFor with timeouts is used wherever results arrive
 * asynchronously.
 */
package com.renvanex.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.cs.entity.ChatEntity;
import com.renvanex.cs.entity.ChatModel;
import com.renvanex.cs.entity.DBHelper;
import com.renvanex.cs.net.CloseQueRequest;
import com.renvanex.cs.net.CloseTalkSessionRequest;
import com.renvanex.cs.net.CreateConnRequest;
import com.renvanex.cs.net.FaqConfigRequest;
import com.renvanex.cs.net.HttpHelper;
import com.renvanex.cs.net.LoopCloseConRequest;
import com.renvanex.cs.net.LoopCreateTalkRequest;
import com.renvanex.cs.net.LoopGetMessageRequest;
import com.renvanex.cs.net.LoopGetQueRequest;
import com.renvanex.cs.net.LoopPushVoteRequest;
import com.renvanex.cs.net.NetConstant;
import com.renvanex.cs.net.SendMessageRequest;
import com.renvanex.cs.net.SendPictureRequest;
import com.renvanex.cs.net.VoteRequest;
import com.renvanex.cs.utils.ImageCache;
import com.renvanex.examples.Host;
import com.renvanex.ymnsdk.plugin.cs.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.StandIns;

@RunWith(RobolectricTestRunner.class)
public class CSChatTest {

    /**
     * This is created per test by start and stopped in tearDown.
     */
    private CsHost cs;

    /**
     * agents is how many agents the servers offer; with 0, every user is left queuing.
     */
    private void start(int agents) throws Exception {
        cs = new CsHost(agents);
    }

    /**
     * The null check covers tests that never call start, such as the request and cache tests.
     */
    @After
    public void tearDown() throws Exception {
        if (cs != null) {
            cs.stop();
        }
    }

    // ---- helpers: the page's list, the stand-in server's state and its agent endpoints ----

    private static List<ChatEntity> rows(Activity a) {
        // A list without an adapter yields no rows.
        ListAdapter adapter = ((ListView) a.findViewById(R.id.lvChat)).getAdapter();
        List<ChatEntity> out = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            out.add((ChatEntity) adapter.getItem(i));
        }
        return out;
    }

    /**
     * Rows of one chatType are returned in list order, so equality checks also check order.
     */
    private static List<String> contents(Activity a, int type) {
        List<String> out = new ArrayList<>();
        for (ChatEntity e : rows(a)) {
            if (e.chatType == type) {
                out.add(e.content);
            }
        }
        return out;
    }

    private static boolean showsTip(Activity a, String tip) {
        // This is a substring match, so a tip fragment such as 创建连接成功 finds the full tip.
        return contents(a, ChatEntity.CHATTYPE_SHOW_TIP).stream().anyMatch(t -> t.contains(tip));
    }

    private String http(String method, String path, String body) throws Exception {
        URL url = new URL("http://127.0.0.1:" + cs.servers.port() + path);
        // NO_PROXY keeps the test's own calls off the proxy system properties that answering sets.
        // For error status codes, getInputStream throws, so a failed agent call fails the test.
        HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private void agent(String op, String sessionId, String text) throws Exception {
        // The text is URL-encoded so Chinese characters and spaces survive the query string.
        http("GET", "/agent/" + op + "?sessionId=" + sessionId
                + (text == null ? "" : "&text=" + URLEncoder.encode(text, "UTF-8")), null);
    }

    private JSONObject session(int index) throws Exception {
        // Index 0 is the first session the server opened.
        return new JSONObject(http("GET", "/agent/sessions", null)).getJSONArray("sessions").getJSONObject(index);
    }

    private CSMActivity openTalking(String function) throws Exception {
        CSMActivity a = cs.open(function, "10001", "Tom");
        // On the cs_show page the chat is reached through btnRight, which cs_show_client does not
        // need; either way the method waits up to 15 seconds for the accept tip.
        if (function.equals("cs_show")) {
            a.findViewById(R.id.btnRight).performClick();
        }
        assertTrue(Host.waitFor(() -> showsTip(a, "接受了你的请求"), 15000));
        return a;
    }

    private static void send(Activity a, String text) {
        ((EditText) a.findViewById(R.id.etMessage)).setText(text);
        a.findViewById(R.id.btnSend).performClick();
    }

    private static boolean toast(String text) throws InterruptedException {
        // The latest toast must match exactly, within 5 seconds.
        return Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    // ---- C4 connect ----

    @Test
    public void connectShowsTheTipsUntilAnAgentTakesTheUser() throws Exception {
        start(1);
        CSMActivity a = openTalking("cs_show_client");
        List<String> tips = contents(a, ChatEntity.CHATTYPE_SHOW_TIP);
        // These are the three tips in order, with nothing between them.
        assertEquals(List.of("正在创建连接", "创建连接成功，正在为您请求客服", "客服1接受了你的请求，可以对话啦！"), tips);
        assertEquals("client1", session(0).getString("clientId"));
    }

    @Test
    public void queuedUserSeesTheQueueTipOnceUntilAnAgentIsFree() throws Exception {
        start(1);
        // another user, on another device, takes the only agent
        String other = URLDecoder.decode(http("POST", "/kefu/init/", "{\"uid\":\"20002\"}"), "UTF-8");
        String clientId = new JSONObject(other).getString("clientId");
        http("POST", "/kefu/createcon/", "{\"clientId\":\"" + clientId + "\"}");
        // Both connect calls for uid 20002 leave the only agent busy, so Tom queues behind one
        // user.
        http("POST", "/kefu/lx/createcon/", "{\"clientId\":\"" + clientId + "\"}");

        CSMActivity a = cs.open("cs_show_client", "10001", "Tom");
        String queueTip = "前面还有1位用户等待， 请不要退出，以免重新排队";
        assertTrue(Host.waitFor(() -> showsTip(a, queueTip), 10000));
        // the queue is polled again and again, but the length has not changed
        Host.waitFor(() -> cs.servers.hits("lx/getque") >= 3, 15000);
        // Repeated polls with the same queue length must not repeat the tip.
        assertEquals(1, Collections.frequency(contents(a, ChatEntity.CHATTYPE_SHOW_TIP), queueTip));
        assertFalse(showsTip(a, "接受了你的请求"));

        // Closing the other user's session, which is index 0, frees 客服1 for Tom.
        agent("close", session(0).getString("sessionId"), null);
        assertTrue(Host.waitFor(() -> showsTip(a, "客服1接受了你的请求"), 10000));
    }

    @Test
    public void unreachableServerShowsTheFailureTip() throws Exception {
        start(1);
        cs.servers.stop();
        CSMActivity a = cs.open("cs_show_client", "10001", "Tom");
        assertTrue(Host.waitFor(() -> showsTip(a, "创建连接失败，点击重试"), 10000));

        // the tip retries when tapped, here once the server is back
        StandIns back = new StandIns(0, 1);
        back.useAsProxy();
        try {
            ListView list = a.findViewById(R.id.lvChat);
            // The failure tip is the last row; clicking its view is what starts the retry.
            list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
            assertTrue(Host.waitFor(() -> showsTip(a, "接受了你的请求"), 15000));
        } finally {
            back.stop();
        }
    }

    @Test
    public void refusedConnectIsRetried() throws Exception {
        start(1);
        // The first createcon is refused, so two hits mean exactly one retry, and the success tip
        // still shows once.
        cs.servers.refuse("createcon", 1);
        CSMActivity a = openTalking("cs_show_client");
        assertEquals(2, cs.servers.hits("createcon"));
        assertEquals(1, Collections.frequency(contents(a, ChatEntity.CHATTYPE_SHOW_TIP), "创建连接成功，正在为您请求客服"));
    }

    /** Answers every request with the text in {@code answer[0]}, through the proxy settings. */
    private static HttpServer answering(String[] answer) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] bytes = answer[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    @Test
    public void unreadableAnswersReachTheFailCallbacks() throws Exception {
        Activity a = Robolectric.setupActivity(Activity.class);
        HttpURLConnection c = new HttpHelper(a).getHttpConnection(NetConstant.URL_PUBLIC_INIT, null, HttpHelper.HTTP_POST);
        assertEquals(HttpHelper.HTTP_REQ_LIMIT_TIME, c.getConnectTimeout());
        assertEquals(HttpHelper.HTTP_RES_LIMIT_TIME, c.getReadTimeout());

        List<String> calls = new ArrayList<>();
        // The handler records every callback method name and returns null.
        InvocationHandler record = (proxy, method, args) -> {
            calls.add(method.getName());
            return null;
        };
        String[] answer = {null};
        HttpServer server = answering(answer);
        try {
            // The bodies are text that is not JSON, an object with no fields, and 100%, which
            // URLDecoder cannot decode because the percent sign is not followed by two hex digits.
            for (String body : new String[] {"not json", "{}", "100%"}) {
                answer[0] = body;
                Object[] requests = {
                        new CloseQueRequest(a, callback(CloseQueRequest.Callback.class, record), "req1"),
                        new CloseTalkSessionRequest(a, callback(CloseTalkSessionRequest.Callback.class, record), "s1"),
                        new CreateConnRequest(a, callback(CreateConnRequest.Callback.class, record), "c1", "Tom"),
                        new FaqConfigRequest(a, callback(FaqConfigRequest.Callback.class, record), 0),
                        new LoopCloseConRequest(a, callback(LoopCloseConRequest.Callback.class, record), "c1", "s1"),
                        new LoopCreateTalkRequest(a, callback(LoopCreateTalkRequest.Callback.class, record), "c1"),
                        new LoopGetMessageRequest(a, callback(LoopGetMessageRequest.Callback.class, record), "s1", "210"),
                        new LoopGetQueRequest(a, callback(LoopGetQueRequest.Callback.class, record), "req1"),
                        new LoopPushVoteRequest(a, callback(LoopPushVoteRequest.Callback.class, record), "s1"),
                        new SendMessageRequest(a, callback(SendMessageRequest.Callback.class, record), "c1", "s1", 1, "hi"),
                        new VoteRequest(a, callback(VoteRequest.Callback.class, record), "s1", 1, ""),
                };
                // The requests are run through reflection since they share no shown type. For each
                // request the list is cleared, and then exactly one onFail is expected.
                for (Object request : requests) {
                    calls.clear();
                    request.getClass().getMethod("doRequestSync").invoke(request);
                    assertEquals(request.getClass().getSimpleName() + " on " + body, List.of("onFail"), calls);
                }
            }
            // a picture file name without an extension, in a folder whose name has a dot
            answer[0] = URLEncoder.encode("{\"result\":1}", "UTF-8");
            calls.clear();
            new File(a.getFilesDir(), "pics.d").mkdir();
            new SendPictureRequest(a, callback(SendPictureRequest.Callback.class, record), "c1", "s1", 1,
                    image(a, "pics.d/IMG_1")).doRequestSync();
            // The URL-encoded body with result 1 must lead to exactly one onSuccess.
            assertEquals(List.of("onSuccess"), calls);
        } finally {
            server.stop(0);
        }
    }

    /**
     * A dynamic proxy implements the callback interface and routes every call to the handler.
     */
    private static <T> T callback(Class<T> type, InvocationHandler handler) {
        return type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    // ---- C5 send text ----

    @Test
    public void sentTextJoinsTheListFilteredWithOneTimeRow() throws Exception {
        start(1);
        CSMActivity a = openTalking("cs_show_client");
        send(a, "你好傻瓜");
        // Each send waits for its row before the next, which fixes the order checked below.
        assertTrue(Host.waitFor(() -> contents(a, ChatEntity.CHATTYPE_FROM_USER).size() == 1, 5000));
        send(a, "垃圾笨蛋游戏");
        assertTrue(Host.waitFor(() -> contents(a, ChatEntity.CHATTYPE_FROM_USER).size() == 2, 5000));

        // Each filtered character becomes one asterisk: 你好傻瓜 shows as 你好**, and 垃圾笨蛋游戏 as ****游戏.
        assertEquals(List.of("你好**", "****游戏"), contents(a, ChatEntity.CHATTYPE_FROM_USER));
        assertEquals("", ((EditText) a.findViewById(R.id.etMessage)).getText().toString());
        JSONArray said = session(0).getJSONArray("userMessages");
        // The server receives the text unfiltered.
        assertEquals("你好傻瓜", said.getString(0));
        // These rows match the yyyy-MM-dd HH:mm pattern, and two messages sent in quick succession
        // must produce only one of them.
        long timeRows = rows(a).stream().filter(e -> e.chatType == ChatEntity.CHATTYPE_SHOW_TIP
                && e.content.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d")).count();
        assertEquals(1, timeRows);

        send(a, "");
        assertTrue(toast("消息不能为空"));
    }

    @Test
    public void sendBeforeAnAgentJoinsOnlyToasts() throws Exception {
        start(0);
        CSMActivity a = cs.open("cs_show_client", "10001", "Tom");
        assertTrue(Host.waitFor(() -> showsTip(a, "创建连接成功"), 10000));
        send(a, "在吗");
        assertTrue(toast("客服未连接，请稍候"));
        // With no agent, the connect succeeds but sending stops at the toast, so no sendmsg
        // request is made.
        assertEquals(0, cs.servers.hits("sendmsg"));
    }

    // ---- C6 receive ----

    @Test
    public void agentMessagesAppearOnceEachFiltered() throws Exception {
        start(1);
        CSMActivity a = openTalking("cs_show_client");
        String sessionId = session(0).getString("sessionId");
        agent("say", sessionId, "您好，请问有什么可以帮您");
        agent("say", sessionId, "别当笨蛋");
        assertTrue(Host.waitFor(() -> contents(a, ChatEntity.CHATTYPE_FROM_CS).size() == 2, 10000));
        // After both messages appear, two more polls must pass without the list growing, so a
        // message is never shown twice.
        int polls = cs.servers.hits("lx/msglist");
        Host.waitFor(() -> cs.servers.hits("lx/msglist") > polls + 1, 10000);
        assertEquals(List.of("您好，请问有什么可以帮您", "别当**"), contents(a, ChatEntity.CHATTYPE_FROM_CS));
    }

    // ---- C7 vote ----

    private CSMActivity askedForAVote() throws Exception {
        start(1);
        CSMActivity a = openTalking("cs_show_client");
        agent("askvote", session(0).getString("sessionId"), null);
        // The vote window appears after the page's next poll, so the wait is 12 seconds.
        assertTrue(Host.waitFor(() -> a.findViewById(R.id.includeVoteWindow).getVisibility() == View.VISIBLE, 12000));
        return a;
    }

    @Test
    public void voteWithCommentIsSentAndEchoed() throws Exception {
        CSMActivity a = askedForAVote();
        send(a, "很好");
        // Text sent before a satisfaction level is chosen is refused with a toast and is not sent.
        assertTrue(toast("请选择满意度"));
        assertEquals(0, cs.servers.hits("sendmsg"));

        // btnNormal is sent as rating 3 with the typed text as the comment, and both are echoed as
        // one user row.
        a.findViewById(R.id.btnNormal).performClick();
        assertTrue(Host.waitFor(() -> contents(a, ChatEntity.CHATTYPE_FROM_USER).contains("评论：一般 备注：很好"), 10000));
        assertEquals("3", session(0).getString("rating"));
        assertEquals("很好", session(0).getString("comments"));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.includeVoteWindow).getVisibility());
    }

    @Test
    public void closingTheVoteWindowSendsTheBestLevelWithoutComment() throws Exception {
        CSMActivity a = askedForAVote();
        a.findViewById(R.id.closeIv).performClick();
        // Closing the window sends rating 1 with an empty comment, which is echoed with 无 as the
        // remark.
        assertTrue(Host.waitFor(() -> contents(a, ChatEntity.CHATTYPE_FROM_USER).contains("评论：非常满意 备注：无"), 10000));
        assertEquals("1", session(0).getString("rating"));
        assertEquals("", session(0).getString("comments"));
    }

    // ---- C8 send picture ----

    private static String image(Activity a, String name) throws Exception {
        // Each image is a 400 by 300 PNG in the app's files folder, and the absolute path is
        // returned.
        File file = new File(a.getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void pickedPicturesAreSentAndShown() throws Exception {
        start(1);
        CSMActivity a = openTalking("cs_show_client");
        // The image list is a class-level field, so it is emptied before this test adds its own
        // entries.
        MediaStoreStandIn.images.clear();
        String older = image(a, "older.png");
        String newer = image(a, "newer.png");
        MediaStoreStandIn.add(older, 1000);
        MediaStoreStandIn.add(newer, 2000);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");

        a.findViewById(R.id.btnRight).performClick();
        PickPhotoActivity pick = (PickPhotoActivity) Host.openStarted(a);
        GridView grid = pick.findViewById(R.id.gvPhotoPick);
        assertTrue(Host.waitFor(() -> grid.getAdapter().getCount() == 2, 5000));
        // The grid shows the newest first, so the image with timestamp 2000 comes before the one
        // with 1000.
        assertEquals(newer, grid.getAdapter().getItem(0).toString());
        MediaStoreStandIn.add(image(a, "oldest.png"), 500);
        // notifyChange on the images URI makes the open grid reload, so it grows to 3 without
        // being reopened.
        a.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        assertTrue(Host.waitFor(() -> grid.getAdapter().getCount() != 2, 5000));
        assertEquals(3, grid.getAdapter().getCount());
        TextView sendButton = pick.findViewById(R.id.tvSend);
        TextView count = pick.findViewById(R.id.tvSelectNum);
        assertFalse(sendButton.isEnabled());

        View first = grid.getAdapter().getView(0, null, grid).findViewById(R.id.pvViewItem);
        // Each click toggles selection: one picture selected enables send and shows 1, and
        // deselecting it disables send again. The third click leaves the newest picture selected.
        first.performClick();
        grid.getAdapter().getView(1, null, grid);
        assertTrue(sendButton.isEnabled());
        assertEquals("1", count.getText().toString());
        first.performClick();
        grid.getAdapter().getView(1, null, grid);
        assertFalse(sendButton.isEnabled());
        first.performClick();

        sendButton.performClick();
        assertTrue(pick.isFinishing());
        Host.returnResult(a, pick);
        assertTrue(Host.waitFor(() -> contents(a, ChatEntity.CHATTYPE_FROM_USER_PHOTO).size() == 1, 10000));
        // The user's photo row holds the local path, while the name the server received ends in
        // newer without .png.
        assertEquals(List.of(newer), contents(a, ChatEntity.CHATTYPE_FROM_USER_PHOTO));
        assertTrue(session(0).getJSONArray("pictures").getString(0).endsWith("newer"));

        a.findViewById(R.id.btnRight).performClick();
        PickPhotoActivity cancelled = (PickPhotoActivity) Host.openStarted(a);
        // Closing the picker without choosing returns to the chat with a toast.
        cancelled.findViewById(R.id.closeIv).performClick();
        Host.returnResult(a, cancelled);
        assertTrue(toast("取消选择图片"));
    }

    @Test
    public void photoCacheIsBoundedInBytes() {
        // A 10 by 10 ARGB_8888 bitmap takes 400 bytes, so two fit in 1000. The third brings the
        // total to 1200, and a is evicted while c stays.
        ImageCache cache = new ImageCache(1000);
        cache.put("a", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        cache.put("b", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        cache.put("c", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        assertNull(cache.get("a"));
        assertNotNull(cache.get("c"));
    }

    // ---- C9 history, C10 leave ----

    @Test
    public void leavingSavesTheChatAndTheNextOpenShowsIt() throws Exception {
        start(1);
        CSMActivity a = openTalking("cs_show");
        // This row is written before leaving and must be absent after the save, so rows older than
        // the kept period are dropped.
        saveRowOf8DaysAgo(a);
        send(a, "记住我");
        assertTrue(Host.waitFor(() -> contents(a, ChatEntity.CHATTYPE_FROM_USER).size() == 1, 5000));
        a.findViewById(R.id.btnLeft).performClick();
        // btnLeft leaves the chat page and saves the list.
        List<ChatEntity> saved = ChatModel.load(new DBHelper(a).getReadableDatabase());
        assertTrue(saved.stream().anyMatch(e -> "记住我".equals(e.content)));
        assertFalse(saved.stream().anyMatch(e -> "很久以前".equals(e.content)));

        // saving the whole list again adds no second row for a message
        a.findViewById(R.id.btnRight).performClick();
        a.findViewById(R.id.btnLeft).performClick();
        // Saving again, after btnRight and btnLeft, must leave the row count unchanged.
        assertEquals(saved.size(), ChatModel.load(new DBHelper(a).getReadableDatabase()).size());

        Host.destroy(a);
        // Destroying the page closes the talk with exactly one closecon request, and the server
        // marks the session closed.
        assertTrue(Host.waitFor(() -> cs.servers.hits("closecon") == 1, 5000));
        assertFalse(session(0).getBoolean("open"));

        CSMActivity again = cs.open("cs_show", "10001", "Tom");
        again.findViewById(R.id.btnRight).performClick();
        // A new page opened with cs_show shows the saved message once the chat page is selected.
        assertTrue(contents(again, ChatEntity.CHATTYPE_FROM_USER).contains("记住我"));

        // the chat page selected again after a destroy loads the saved chat anew
        Host.destroy(again);
        again.findViewById(R.id.btnLeft).performClick();
        again.findViewById(R.id.btnRight).performClick();
        assertTrue(contents(again, ChatEntity.CHATTYPE_FROM_USER).contains("记住我"));
    }

    private static void saveRowOf8DaysAgo(Activity a) {
        ChatEntity old = new ChatEntity(ChatEntity.CHATTYPE_FROM_USER,
                System.currentTimeMillis() - 8L * 24 * 3600 * 1000, "很久以前");
        ChatModel.save(new DBHelper(a).getWritableDatabase(), List.of(old));
    }

    @Test
    public void leavingWhileQueuedClosesTheQueueEntry() throws Exception {
        start(0);
        CSMActivity a = cs.open("cs_show", "10001", "Tom");
        a.findViewById(R.id.btnRight).performClick();
        // With no agents, the user stays queued and sees the queue tip.
        assertTrue(Host.waitFor(() -> showsTip(a, "前面还有1位用户等待"), 10000));
        Host.destroy(a);
        // Destroying a queued page sends one closeque request, which empties the server's queue.
        assertTrue(Host.waitFor(() -> cs.servers.hits("closeque") == 1, 5000));
        assertEquals(0, new JSONObject(http("GET", "/agent/sessions", null)).getJSONArray("queue").length());
    }

    @Test
    public void idsLeftByAnEarlierRunAreClosedAtTheNextInit() throws Exception {
        start(1);
        CSMActivity a = openTalking("cs_show_client");
        // CRMConfig holds the last connect request id and talk session id, which the next init
        // reads back.
        CRMConfig config = new CRMConfig(a);
        String oldSession = session(0).getString("sessionId");
        String oldRequest = config.getLastConRequestId();
        assertEquals(oldSession, config.getLastTalkSessionId());

        // the process ends without leaving; the next run starts with the ids it finds (and then
        // connects anew, saving new ids)
        CsHost.endHelper();
        CsHost.reset(CRMHelper.class);
        CRMHelper.getInstance().init(cs.host);
        // The wait succeeds only after both saved ids have changed, which means the old ones were
        // closed and new ones were saved.
        assertTrue(Host.waitFor(() -> !oldSession.equals(config.getLastTalkSessionId())
                && !oldRequest.equals(config.getLastConRequestId()), 10000));
        assertFalse(session(0).getBoolean("open"));
        // Exactly one close request goes out for each saved id.
        assertEquals(1, cs.servers.hits("closecon"));
        assertEquals(1, cs.servers.hits("closeque"));
    }

    @Test
    public void agentClosingTheTalkStopsThePolling() throws Exception {
        start(1);
        CSMActivity a = openTalking("cs_show_client");
        agent("close", session(0).getString("sessionId"), null);
        // the close check runs every 5 s; a message poll that was already sleeping goes out once more
        Thread.sleep(9000);
        // This counts both kinds of poll after the close has had time to take effect.
        int polls = cs.servers.hits("lx/msglist") + cs.servers.hits("lx/closecon");
        // The condition is always false, so this is a plain 7-second wait; no poll may arrive
        // during it.
        Host.waitFor(() -> false, 7000);
        assertEquals(polls, cs.servers.hits("lx/msglist") + cs.servers.hits("lx/closecon"));
        send(a, "还在吗");
        // After the agent closes the talk, sending only shows the not-connected toast.
        assertTrue(toast("客服未连接，请稍候"));
    }
}
