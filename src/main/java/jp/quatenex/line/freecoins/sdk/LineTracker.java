/*
 * Records conversion actions in SharedPreferences and hands them to a ConversionTask thread that
 * posts them to a conversion server once a referrer is known. getInstance makes the single
 * instance. startTracker must run first: it sets the context, meta-data and package name that the
 * other methods read, then requeues actions saved as RETRY. sendEvent queues an action only the
 * first time it is seen and starts the thread when online. setReferrer stores the referrer and
 * releases the latch the thread waits on; the thread then calls requestConversion and saveStatus
 * per action.
 */
package jp.quatenex.line.freecoins.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main Class for Line Free Coins SDK
 */

public class LineTracker {

    /**
     * Action code used by sendInstallEvent; it is also the preference key holding that action's
     * status.
     */
    public static final String ACTION_INSTALL = "install";

    // status values saved to preferences
    public static final int RETRY = 0;
    /**
     * RETRY (0) marks an action still pending, which getUndoneTasks requeues; DONE marks one the
     * server accepted. getStatus gives -1 for an action never saved, and a -1 stored by
     * ConversionTask reads back the same way.
     */
    public static final int DONE = 1;

    /**
     * Default POST target; a non-empty Line.RequestUrl meta-data value replaces it.
     */
    private static final String REQUEST_URL = "https://api.freecoin.example/v1/cv";

    // timeout setting. DO NOT CHANGE
    private final static int REFERRER_TIMEOUT = 120000;  //120sec
    /**
     * Default read and connect timeouts in milliseconds, overridable by Line.SocketTimeout and
     * Line.ConnectionTimeout.
     */
    private final static int SOCKET_TIMEOUT = 10 * 1000;
    private final static int CONNECTION_TIMEOUT = 10 * 1000;
    
    // retry setting. DO NOT CHANGE
    private final static int RETRY_NUM = 20;  //max retry 20 times

    /**
     * Created lazily by getInstance and cleared by stopTracker.
     */
    private static LineTracker sInstance = null;
    /**
     * A new worker is started only when this is null or TERMINATED, so a live thread is left to
     * drain tasks added later.
     */
    private Thread mThread;
    /**
     * Count 1, so the first countDown releases the waiting ConversionTask, from setReferrer or
     * from sendUndoneTasks finding a saved referrer; later countDowns do nothing.
     */
    CountDownLatch mReferrerLatch;

    boolean isDebug = false;
    /**
     * Volatile because ConversionTask checks it on its own thread every pass; while set, sendEvent
     * ignores new actions until startTracker clears it.
     */
    volatile boolean isCancelled; // Tells if the referrer query task was cancelled or not.
    /**
     * Sets the linear back-off in ConversionTask and is sent as the retry field; startTracker
     * resets it to 0.
     */
    volatile int mRetryCount = 0;
    
    
    /**
     * No active network counts as offline; reads mContext, so startTracker must have run.
     */
    private boolean isOnline(){
        ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if(netInfo == null){
            return false;
        }
        return netInfo.isConnected();
    }
    /**
     * A missing key and an empty value both give the default, as does a missing meta-data bundle.
     */
    private String getMetaString(String key, String defalt){
        String val = null; 
        if(mMetaData != null){
            val = mMetaData.getString(key);
        }
        if(TextUtils.isEmpty(val)){
            val = defalt;
        }
        return val;
    }
    /**
     * Scans every entry of LINE_sdk_pref and appends Integer entries equal to RETRY that are not
     * yet queued. DONE, -1 and non-Integer entries are skipped. The same queue object is returned.
     */
    private Queue getUndoneTasks(Queue tmpList){
        SharedPreferences sp = mContext.getSharedPreferences("LINE_sdk_pref", Context.MODE_PRIVATE);    
        Map<String, ?> statuses = sp.getAll();
        Iterator<?> ite = statuses.entrySet().iterator();
        while(ite.hasNext()){
            @SuppressWarnings("unchecked")
            Map.Entry<String,?> entry = (Map.Entry<String,?>) ite.next();
            if(entry.getValue() instanceof Integer){
                String action = entry.getKey();
                switch((Integer)entry.getValue()){
                case RETRY:
                    if(!tmpList.contains(action)){
                        tmpList.add(action);
                    }
                    CLog.d(action + " retry ");
                    break;
                case DONE:
                    CLog.d(action + "is aready sent. no need to request");
                    break;
                }
            }
        }
        return tmpList;
    }
    /**
     * Expects {"response":{"status":…,"action":…,"result":…}} and maps action to status. The map
     * exists before parsing, so a parse failure returns it empty. A missing "result" throws only
     * after the put, leaving the entry in place.
     */
    private  HashMap parseConversionResult(String result){
        String status = null;
        String action = null;
        HashMap hm = null;
        try{
            hm = new HashMap();
            JSONObject json = new JSONObject(result);
            JSONObject res = json.getJSONObject("response");
            status = res.getString("status");
            action = res.getString("action");
            hm.put(action, status);
            CLog.d("status :" + status + ", action:" + action + ", result:" + res.getString("result"));
        }catch(JSONException e){
            CLog.d("JSONExecption");
            if(isDebug){
                e.printStackTrace();
            }
        }
        return hm;
    }
    /**
     * Milliseconds from construction to the end of the referrer wait; for example, created at 1000
     * and released at 4500 gives "3500".
     */
    private String getBenchTime(){
        return String.valueOf(mEnd - mStart);
    }
    /**
     * A new client is built for every request; requestConversion shuts its connection manager down.
     * Both timeouts can be overridden through meta-data.
     */
    private DefaultHttpClient getDefaultHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, getMetaInt("Line.ConnectionTimeout",CONNECTION_TIMEOUT));
        HttpConnectionParams.setSoTimeout(params, getMetaInt("Line.SocketTimeout",SOCKET_TIMEOUT));
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(manager, params);
    }
    /**
     * Posts one action as a form and returns the parsed action-to-status map. Any non-200 reply or
     * encoding, protocol or I/O failure gives null. A runtime exception also gives null, unless
     * isDebug is set, in which case it is rethrown. ConversionTask treats null as RETRY.
     */
    final HashMap requestConversion(String action){
        DefaultHttpClient client = null; 
        HttpPost request = null;
        HttpResponse response = null;
        HashMap refResult = null;
        int status = 0;
        ByteArrayOutputStream o = null;
        String json = null;

        try {
            client = getDefaultHttpClient();
            request = new HttpPost(getMetaString("Line.RequestUrl", REQUEST_URL)); // Free Coins API URL
            List<NameValuePair> nameVal = new ArrayList<NameValuePair>();
            CLog.d("getReferrer():" + getReferrer());
            String apptoken = getMetaString("Line.ApplicationToken", "");
            // getReferrer re-reads preferences and overwrites mReferrer, so the digest is whatever
            // is stored at this moment.
            nameVal.add(new BasicNameValuePair("digest", getReferrer()));
            nameVal.add(new BasicNameValuePair("action", action));
            nameVal.add(new BasicNameValuePair("apptoken", apptoken));
            nameVal.add(new BasicNameValuePair("pkgname", mPackageName));          
            nameVal.add(new BasicNameValuePair("reftime", getBenchTime()));          
            nameVal.add(new BasicNameValuePair("retry", String.valueOf(mRetryCount)));          
            nameVal.add(new BasicNameValuePair("sdk_version", "1.1.4"));          
            request.addHeader("User-Agent", 
                    String.format("LineFreeCoinsSDK/%s; %s/%s (Linux; U; Android %s; %s; %s Build/%s)",
                                  "1.1.4",
                                  mPackageName,
                                  apptoken,
                                  Build.VERSION.RELEASE,
                                  Locale.getDefault().getLanguage(),
                                  Build.MODEL,
                                  Build.ID));

            request.setEntity(new UrlEncodedFormEntity(nameVal, "utf-8"));
              
            response = client.execute(request);
            status = response.getStatusLine().getStatusCode();
            CLog.d("status code:" + status);
            // Only a 200 body is read; any other code leaves refResult null.
            if (status == HttpStatus.SC_OK) {
                o = new ByteArrayOutputStream();
                response.getEntity().writeTo(o);
                // toString decodes the body with the platform default charset.
                json = o.toString();
                o.close();
                if (json != null) {
                    refResult = parseConversionResult(json);
                }
            }
            CLog.d("json:" + json);
        } catch (UnsupportedEncodingException e) {
            CLog.d("UnsupportedEncodingException");
            if(isDebug){
                e.printStackTrace();
            }
        } catch (ClientProtocolException e) {
            CLog.d("ClientProtocolException");
            if(isDebug){
                e.printStackTrace();
            }
        } catch (IOException e) {
            CLog.d("IOExceptoin:" + e.getClass().getSimpleName());
            if(isDebug){
                e.printStackTrace();
            }
        } catch(RuntimeException e){
            if(isDebug){
                e.printStackTrace();
                throw e;
            }
        } finally {
            if (client != null) {
                // Each request builds its own client, so shutting its manager down closes that
                // request's connections after success or failure.
                client.getConnectionManager().shutdown();
            }
        }
        return refResult;
    }
    /**
     * A ConcurrentLinkedQueue, because sendEvent adds on the caller's thread while ConversionTask
     * peeks and polls on its own.
     */
    Queue mTasks;
    String mReferrer;
    private Bundle mMetaData;
    Context mContext;
    private ReentrantLock mRefLock;
    private String mPackageName;
    private long mStart = 0;
    /**
     * Written by ConversionTask when the referrer wait ends; read by getBenchTime.
     */
    long mEnd = 0;

    /**
     * Saving RETRY before queuing lets the action outlive a process restart, when getUndoneTasks
     * requeues it; the contains check keeps duplicates out.
     */
    private void addTaskToQueue(String action) {
        CLog.d("addTaskToQueue: action=" + action);
        saveStatus(action, RETRY);
        if (!mTasks.contains(action)) {
            mTasks.add(action);
        }
    }

    /**
     * Private, so getInstance is the only way to get an instance; mStart starts the reftime clock.
     */
    private LineTracker() {
        mStart = System.currentTimeMillis();
        CLog.d(getClass().getSimpleName() + " constructor");
        mRefLock = new ReentrantLock();
        mStatusLock = new ReentrantLock();
        mReferrerLatch = new CountDownLatch(1);
        mTasks = new ConcurrentLinkedQueue();
    }

    /**
     * Bundle.getInt gives 0 for a missing key, so 0 counts as unset and the default applies; for
     * example, an absent Line.RetryNum gives 20. A configured 0 cannot override.
     */
    final int getMetaInt(String key, Integer defval) {
        int val = 0;
        if (mMetaData != null) {
            val = mMetaData.getInt(key);
        }
        if(val == 0)
            val = defval;
        return val;
    }
    /**
     * Synchronized on the class, so concurrent first calls share one instance.
     */
    public synchronized static LineTracker getInstance() {
        CLog.d("getInstance : sInstance is null?" + (sInstance == null));
        if (sInstance == null) {
            sInstance = new LineTracker();
        }
        return sInstance;
    }

    /**
     * Synchronized on the instance. An action is queued only when getStatus gives -1; one saved as
     * RETRY or DONE is left to the running thread or to getUndoneTasks. While offline, the action
     * stays saved and queued and no thread starts.
     */
    private synchronized void sendEvent(String action) {

        // Only startTracker sets mContext, so this guard forces that call order.
        if (mContext == null)
            throw new IllegalStateException("You must call " + LineTracker.class.getSimpleName() + ".startTracker(Context context) before sending event.");
        
        CLog.d("sendEvent: action=" + action);
        
        if (isCancelled) {
            CLog.d("sendEvent: isCancelled");
            return;
        }
        
        int status = getStatus(action);
        CLog.d("sendEvent: status=" + status);
                    
        // If undone task exists, do not stack install task.
        if (status <0) {
            addTaskToQueue(action);

            try{
                if(!isOnline()){
                    CLog.ld("Event Not Sent. offline");
                    return;
                }
                CLog.d("sendEvent: online");
 
                // If the thread has not started yet, or has already terminated, start a new one
                if (mThread == null || mThread.getState() == Thread.State.TERMINATED) {
                    mThread = new Thread(new ConversionTask(this));
                    mThread.start();
                }
            }catch(RuntimeException e){
                if(isDebug){
                    e.printStackTrace();
                    throw e;
                }
            }
        }
    }
                     
    /**
     * Called at the end of startTracker. A null referrer leaves the latch closed and starts no
     * thread; a stored "no_referrer" cancels the tracker.
     */
    private void sendUndoneTasks() {
        mReferrer = getReferrer();
        if(mReferrer != null){
            mReferrerLatch.countDown();
            if(mReferrer.equals("no_referrer")){
                isCancelled = true;
                CLog.ld("Event not sent.Free Coins referrer was not found.");
                return;
            }
            // Adds actions left as RETRY by an earlier run.
            mTasks = getUndoneTasks(mTasks);
            try{
                CLog.d("mTask size:" +mTasks.size());
                if(!isOnline()){
                    CLog.ld("Event not Sent. Offline");
                    return;
                }
                // If we got undone task and the thread has not started yet, or has already terminated, start a new one
                if (mTasks.size() > 0 && (mThread == null || mThread.getState() == Thread.State.TERMINATED)){
                    mThread = new Thread(new ConversionTask(this));
                    mThread.start();
                }
            }catch(RuntimeException e){
                if(isDebug){
                    e.printStackTrace();
                    throw e;
                }
            }    
        }
        
    }
    
    private void setCancelled(boolean flg){
        this.isCancelled = flg;
    }
    private void setContext(Context context){
        // Keeps the application context, so a shorter-lived component context is not held.
        this.mContext = context.getApplicationContext();
    }
    private void setMetaData(Context context){
        try {
            // Reads the manifest meta-data; on failure mMetaData keeps its old value (null on a
            // fresh instance), so the getMeta methods fall back to defaults.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            mMetaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            CLog.d("Failed to load meta-data: " + e.getMessage());
        }
    }
    private void setPackageName(Context context){
        mPackageName = context.getPackageName();
    }
    
    private void setRetryCount(int num){
        mRetryCount = num;
    }
    
    /**
     * Order matters: the context must be set before sendUndoneTasks reads preferences and
     * connectivity through it. Meta-data must be set before a thread started there reads its
     * timeouts.
     */
    public static void startTracker(Context context) {
        
        CLog.ld("Line Free Coins Tracker has been started.");
        
        if (context == null) {
            CLog.le(LineTracker.class.getSimpleName() + ".startTracker(Context context): Illegal Argument. context can not be null");
        }
        
        getInstance().setContext(context.getApplicationContext());
        getInstance().setRetryCount(0);
        getInstance().setCancelled(false);
        getInstance().setMetaData(context);
        getInstance().setPackageName(context);
        getInstance().sendUndoneTasks();
    }

    /**
     * The flag stops a running ConversionTask at its next loop check. Without an instance there is
     * nothing to stop.
     */
    public static void stopTracker() {
        CLog.d("stopTracker");
        if (sInstance != null) {
            sInstance.setCancelled(true);
        }
        // Cleared even when already null. The next startTracker builds a fresh instance with a new
        // queue, latch and clock, while a ConversionTask already running keeps the old one.
        sInstance = null;
    }
    public static void showLog(boolean is){
        CLog.showLog(is);
    }

    /**
     * Re-reads preferences on every call instead of returning the cached field, and needs
     * mContext; returns null if no referrer was ever saved.
     */
    public String getReferrer() {
        CLog.d("getReferrer is called:" + mReferrer);
        mRefLock.lock(); // synchronize these three statements to ensure that the referrer is not in transit
                         // from preferences to memory
        try {
                SharedPreferences sp = mContext.getSharedPreferences("LINE_referrer_pref", Context.MODE_PRIVATE);
                mReferrer = sp.getString("referrer", null);
                CLog.d("getReferrer:" + mReferrer);
        } finally {
            mRefLock.unlock();
        }
        return mReferrer;
    }
    
    private ReentrantLock mStatusLock;

    /**
     * commit writes synchronously, so the status is on disk before the caller goes on; mStatusLock
     * orders writes against getStatus reads.
     */
    final void saveStatus(String action, int status) {
        CLog.d("saveStatus(action=" + action + ", status=" + status + ")");
        mStatusLock.lock();
        try {
            SharedPreferences sp = mContext.getSharedPreferences("LINE_sdk_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(action, status);
            edit.commit();
        } finally {
            mStatusLock.unlock();
        }
    }

    /**
     * -1 means no status has been saved for this action.
     */
    public int getStatus(String action) {
        CLog.d("getStatus(action=" + action + ")");
        mStatusLock.lock();
        try {
            SharedPreferences sp = mContext.getSharedPreferences("LINE_sdk_pref", Context.MODE_PRIVATE);
            int status = sp.getInt(action, -1);
            return status;
        } finally {
            mStatusLock.unlock();
        }
    }

    /**
     * Like sendInstallEvent, this goes through sendEvent, which throws IllegalStateException
     * before startTracker.
     */
    public void sendActionEvent(String action) {
        CLog.d("sendActionEvent:" + action);
        sendEvent(action);
    }

    public void sendInstallEvent() {
        CLog.d("sendInstallEvent");
        sendEvent(ACTION_INSTALL);
    }

    /**
     * Debug also makes caught RuntimeExceptions rethrow, which ends a ConversionTask thread.
     */
    public void setDebug(boolean setDebug) {
        isDebug = setDebug;
    }

    /**
     * Save the referrer param to preferences.
     */
    public void setReferrer(String referrer, Context context) {
        // Uses the passed context rather than mContext, so it works before startTracker; the
        // countDown after the commit releases a waiting ConversionTask, which then reads
        // mReferrer.
        CLog.d("setReferrer is called:" + referrer);
        mRefLock.lock(); // synchronize so the referrer is not in transit from preferences to memory
        try {
            mReferrer = referrer;
            SharedPreferences sp = context.getSharedPreferences("LINE_referrer_pref", Context.MODE_PRIVATE);
            CLog.d("setReferrer: ref=" + sp.getString("referrer", null));
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("referrer", referrer);
            edit.commit();
            mReferrerLatch.countDown();
        } finally {
            mRefLock.unlock();
        }
        CLog.d("referrer is saved to Pref:" + referrer);
    }

}
