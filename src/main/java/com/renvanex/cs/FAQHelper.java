/*
 * Caches FAQ entries grouped by type through one shared instance. requestFaqConfig stores the
 * context and issues a FaqConfigRequest on a pool thread. Its success callback writes the response
 * to faq.json only when its time stamp is newer than the last one loaded. loadFaqConfig reads that
 * file back into a flat question list and a type-name table. It uses the context saved by
 * requestFaqConfig, so the request must be made first.
 */
package com.renvanex.cs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.Toast;

import com.renvanex.cs.entity.FAQuestion;
import com.renvanex.cs.net.FaqConfigRequest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FAQHelper
 * 
 */

public class FAQHelper {

    /**
     * Questions from every type group in file order; each one carries its group's typeId.
     */
    private LinkedList<FAQuestion> faqs = new LinkedList<FAQuestion>();
    private SparseArray<String> faqTypes = new SparseArray<String>();


    private Context mContext;
    /**
     * Set only by loadFaqConfig from the file's "time" value; until a load runs it stays 0, so any
     * response with a positive time stamp is written.
     */
    private long localTimeStamp = 0;

    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Sized at twice the processor count, for example 8 threads on 4 cores.
     */
    ExecutorService threadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors()*2);

    private static FAQHelper instance = null;

    public static FAQHelper getInstance(){
        if(instance==null){
            synchronized (FAQHelper.class){
                if(instance == null){
                    instance = new FAQHelper();
                }
            }
        }
        return instance;
    }
    public FAQHelper(){

    }

    /**
     * Returns the live list, which loadFaqConfig clears and refills in place.
     */
    public LinkedList<FAQuestion> getFaqList(){
        return faqs;
    }
    public SparseArray<String> getFaqTypes(){
        return faqTypes;
    }

    /**
     * Reads faq.json whole, then for each textList group adds one FAQuestion per list entry and
     * records the group name. For
     * {"time":5,"textList":[{"type":1,"name":"A","list":[{"title":"t","text":"x"}]}]} the result
     * is one question with typeId 1, faqTypes {1:"A"} and localTimeStamp 5. faqs is cleared first
     * but faqTypes is not, so names from earlier loads stay unless the same type id appears again.
     */
    public void loadFaqConfig(){
        faqs.clear();
        BufferedReader br = null;
        try {
            StringBuilder sb = new StringBuilder();
            FileInputStream fis = mContext.openFileInput("faq.json");
            br = new BufferedReader(new InputStreamReader(fis));
            String line = null;
            while((line=br.readLine())!=null){
                sb.append(line);
            }
            JSONObject json = new JSONObject(sb.toString());
            localTimeStamp = json.optLong("time");
            JSONArray faqList = json.optJSONArray("textList");
            if(faqList!=null){
            for(int i = 0;i<faqList.length();i++){
                JSONObject faqsByType = faqList.getJSONObject(i);
                int typeId = faqsByType.optInt("type");
                String typeName = faqsByType.optString("name");

                JSONArray faqsByTypeList = faqsByType.optJSONArray("list");
                if(faqsByTypeList!=null){
                    for(int j=0;j<faqsByTypeList.length();j++){

                        FAQuestion item = new FAQuestion();

                        JSONObject faq = faqsByTypeList.getJSONObject(j);
                        item.typeId = typeId;
                        item.title = faq.optString("title");
                        item.content = faq.optString("text");
                        faqs.add(item);
                    }
                }
                // The name is stored even when the group has no list; a group without "type" is
                // filed under 0.
                faqTypes.put(typeId,typeName);
            }
            }
        }catch (FileNotFoundException e){
            // A missing file, a read error or bad JSON is printed, and faqs keeps only what was
            // parsed before the failure.
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }catch (JSONException e){
            e.printStackTrace();
        }finally {
            if(br!=null){
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void requestFaqConfig(Context context,int type){
        mContext = context;
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                new FaqConfigRequest(mContext, faqConfigCallback, type).doRequestSync();
            }
        });

    }

    private FaqConfigRequest.Callback faqConfigCallback = new FaqConfigRequest.Callback() {
        @Override
        public void onSuccess(long timeStamp, JSONObject json) {
            // For example, with nothing loaded (0) and a server stamp of 7 the file is written;
            // with a local 7 and a server 7 it is skipped.
            if(timeStamp>localTimeStamp){
                BufferedWriter bw = null;
                try {
                    // Private mode, so each write overwrites faq.json.
                    FileOutputStream fos = mContext.openFileOutput("faq.json", Context.MODE_PRIVATE);
                    bw = new BufferedWriter(new OutputStreamWriter(fos));
                    bw.write(json.toString());
                    bw.flush();
                }catch (FileNotFoundException e){
                    e.printStackTrace();
                }catch (IOException e){
                    e.printStackTrace();
                }finally {
                    if(bw!=null){
                        try {
                            bw.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Failures are ignored, and any saved file stays as it was.
        @Override
        public void onFail(int type, String info) {
        }
    };

    /**
     * Posts to the main-looper handler so the toast is shown on the UI thread; type is not used.
     */
    private void showToast(int type ,final String info){
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, info, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
