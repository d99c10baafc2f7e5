/*
 * Runs an analytics event pipeline on Android. start() creates a background handler thread, a
 * database executor and an event sender, then posts the startup work to that thread. Each event
 * becomes an INSERT order queued on the executor. When the event table changes, the sender is
 * asked to schedule a query, and notifications closer together than 12 ms are merged into one. The
 * controller also serves as the sender's session, reporting connectivity and user readiness, while
 * a user id kept in the shared SessionState is pushed to registered listeners and a JSON config
 * saved to a file controls which keys are open.
 */
package com.beldedor.analysis.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.beldedor.analysis.config.EventLogger;
import com.beldedor.analysis.config.SdkConfig;
import com.beldedor.analysis.queue.DbExecutor;
import com.beldedor.analysis.queue.SqlExecutor;
import com.beldedor.analysis.db.TableChangeListener;
import com.beldedor.analysis.order.DbOrder;
import com.beldedor.analysis.order.DbOrderFactory;
import com.beldedor.analysis.order.OrderCallback;
import com.beldedor.analysis.order.OrderType;
import com.beldedor.analysis.event.AnalysisEvent;
import com.beldedor.analysis.service.core.ServiceManager;
import com.beldedor.analysis.session.EventSender;
import com.beldedor.analysis.session.HttpSession;
import com.beldedor.analysis.session.queue.db.EventDbQueue;
import com.beldedor.analysis.user.UserIdFetcher;
import com.beldedor.analysis.util.AppUtil;
import com.beldedor.analysis.util.Logger;
import com.beldedor.analysis.util.StorageUtil;
import com.beldedor.analysis.util.prefs.PrefsUtil;
import com.hola.sdk.GetUerIdListener;
import com.statistics.referrer.StatisticsTasks;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that acts as the sender's HttpSession and as the table observer for EventTable2.
 */
public class AnalysisController implements HttpSession, TableChangeListener {

    /**
     * Created lazily by getInstance, which locks on the class only while the instance is still
     * null.
     */
    private static AnalysisController instance = null;

    /**
     * Shared with other components through getState; holds identity, version, checkin time and the
     * parsed config.
     */
    private SessionState state;
    private Context mContext;
    private Handler mHandler;
    private EventSender eventUploader;
    private DbExecutor database;
    private UserIdFetcher userIdFetcher;
    private List<GetUerIdListener> userIdListeners;

    /**
     * Set at the end of start so that later calls to start return at once; until then database is
     * null and queued orders are dropped.
     */
    private boolean initialized;
    /**
     * Time of the last table notification that was acted on; 0 means none yet, so the first
     * notification always gets through.
     */
    private long lastInsertTime;

    public static AnalysisController getInstance() {

        if (instance == null) {
            synchronized (AnalysisController.class) {
                if (instance == null) {
                    instance = new AnalysisController();
                }
            }
        }
        return instance;
    }

    /**
     * Called once from start, before anything uses mHandler, state or eventUploader; keeps the
     * application context rather than the context passed in.
     */
    private void init(Context context) {

        mContext = context.getApplicationContext();

        HandlerThread ht = new HandlerThread("exampleanalysis_controller");
        ht.start();

        mHandler = new Handler(ht.getLooper());

        state = new SessionState();

        eventUploader = new EventDbQueue();
        // The sender calls back into this controller as its session.
        eventUploader.setSession(this);

        if (!PrefsUtil.isReady()) PrefsUtil.init(mContext);
    }

    public SessionState getState() {

        return this.state;
    }

    public void start(Context context, String productId, String channelId, boolean isforeign) {

        if (initialized) return;

        this.init(context);

        SdkConfig.useStaging = isforeign;
        state.channelId = channelId;
        state.productId = productId;

        database = new SqlExecutor();
        // The database file name includes the app id, so each app id gets its own file; schema
        // version 4 is passed to the executor.
        database.init(mContext, "channelTable" + AppUtil.getAppId(mContext) + ".db", 4);
        // Makes this controller the observer of EventTable2, which is what drives onTableChanged.
        database.registerObserver("EventTable2", this);


        // Posted to the handler thread so that start returns without waiting for file, preference
        // and network setup.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runStartupTasks();
            }
        }, 0);


        initialized = true;
    }


    /**
     * Turns SdkConfig.debugLog on when a file named log.txt exists in the data directory; if the
     * directory is missing or any error occurs, the flag stays as it was.
     */
    private void loadDebugFlag() {
        try {
            String dataDir = StorageUtil.getDataDir(mContext);
            Log.i("xxx ==> dataDir: " , "" + dataDir);

            if (TextUtils.isEmpty(dataDir)) return;
            File f = new File(dataDir);
            if (f.exists()) {
                Log.i("xxx ==> dataDir", " path exist, to check log.txt file ");
                File logFile = new File(f, "log.txt");
                SdkConfig.debugLog = logFile.exists();
                Log.i("xxx ==> dataDir", " log flag: " + SdkConfig.debugLog);
            } else {
                Log.i("xxx ==> dataDir", " path not exist ");
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


    /**
     * Runs on the handler thread in a fixed order: it queues the send-state reset, restores saved
     * state, schedules the sender's query, fetches a user id if none is known, applies a saved
     * config, starts the fetcher, and then does referrer and checkin work in the main process
     * only.
     */
    private void runStartupTasks() {

        loadDebugFlag();

        // Queues an UPDATE that sets sendState '1' and failtime 0 on every row of EventTable2
        // where either value differs.
        this.resetSendState();

        ServiceManager serviceManager = ServiceManager.getInstance();
        if (!serviceManager.isInitialized() ) {
            serviceManager.init(mContext);
        }

        // Restores the saved user id, app version and last checkin time into the shared state.
        state.userId = PrefsUtil.getString("userId");
        state.appVersionCode = AppUtil.getVersionCode(mContext);
        state.lastCheckinTime = PrefsUtil.getLong("sp_key_last_checkin_time");
        if (!TextUtils.isEmpty(PrefsUtil.getString("checkin_key"))) {
            PrefsUtil.putString("checkin_key", "_CI");
        }

        eventUploader.scheduleQuery();

        if (userIdFetcher == null) {
            userIdFetcher = new UserIdFetcher();
        }
        // Asks for a user id only when no id was saved.
        if (TextUtils.isEmpty(state.userId)) {
            userIdFetcher.requestUserId();
        }

        // Reloads the config saved by setConfig; setConfig writes the same text back to this file
        // while it parses it.
        File filedir = mContext.getFilesDir();
        if (filedir.exists()) {
            File file = new File(filedir, "config_json_" + AppUtil.getAppId(mContext) + ".txt");
            if (SdkConfig.debugLog) Logger.log("read Config file: " + file.getName() + ",exist: " + file.exists());
            String configTxt = AppUtil.readFile(file);
            if (!TextUtils.isEmpty(configTxt)) {
                setConfig(configTxt);
            }
        }

        userIdFetcher.start();

        boolean mainProcess = AppUtil.isMainProcess(mContext);
        if (mainProcess) {
            StatisticsTasks.init();
            String reffer = PrefsUtil.getString("receive_reffer");
            if (SdkConfig.debugLog) {
                Logger.log("===> SQL_KEY_RECEIVE_REFFER: " + reffer);
                Logger.log("===> userId: " + state.userId);
            }
            // Starts the referrer getter only when a referrer is pending or receive_reffer is "1",
            // and only once a user id is known; setUserId can also start it later.
            if (StatisticsTasks.isReferrerPending() || (!TextUtils.isEmpty(reffer) && reffer.equals("1")) ) {
                if (!TextUtils.isEmpty(state.userId)) {
                    StatisticsTasks.startGetterTask();
                }
            }

            // On the very first run, shouldCheckin records the checkin itself and returns true, so
            // the client time is logged.
            if (shouldCheckin()) {
                EventLogger.logClientTime();
            }
        }

    }

    /**
     * Returns true when no checkin time is stored (and records one now), or when more than
     * 21595000 ms have passed since the stored time. For example, with a stored time of 1000 and a
     * current time of 21597000, the elapsed time is 21596000, so the result is true. Later times
     * are recorded only through recordCheckin.
     */
    public boolean shouldCheckin() {

        if (state.lastCheckinTime == 0) {
            this.recordCheckin();
            return true;
        } else {

            long dxtime = System.currentTimeMillis() - state.lastCheckinTime;
            return dxtime > 21595000L;
        }
    }

    /**
     * Saves the time to preferences and caches it; the two calls to currentTimeMillis can differ
     * slightly.
     */
    public void recordCheckin() {

        PrefsUtil.putLong("sp_key_last_checkin_time", System.currentTimeMillis());
        state.lastCheckinTime = System.currentTimeMillis();
    }

    /**
     * Sends a broadcast restricted to this app's package, carrying key under SdkConfig.EXTRA_KEY;
     * start must have set the context first.
     */
    public void sendBroadcast2(String key) {
        Intent intent = new Intent(SdkConfig.ACTION_BROADCAST);
        intent.putExtra(SdkConfig.EXTRA_KEY, key);
        intent.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(intent);
    }


    /**
     * Does nothing when the listener is null or when no listener was ever registered.
     */
    public void unregistGetUserIdListener(GetUerIdListener listener) {
        if (listener == null || userIdListeners == null ) return;

        synchronized (userIdListeners) {
            if (!userIdListeners.contains(listener)) return;
            userIdListeners.remove(listener);
        }
    }


    /**
     * Creates the list lazily under a lock on this, then adds the listener under the list's own
     * lock and skips duplicates. If an id is already known, the listener is called at once on the
     * caller's thread, and it may be called again when setUserId changes the id.
     */
    public void registGetUserIdListener(GetUerIdListener listener) {
        if (listener == null) return;
        if (userIdListeners == null) {
            synchronized (this) {
                if (userIdListeners == null) {
                    userIdListeners = new ArrayList<>();
                }
            }
        }

        synchronized (userIdListeners) {
            if (!userIdListeners.contains(listener)) {
                userIdListeners.add(listener);
            }
        }

        if (!TextUtils.isEmpty(state.userId)) {
            listener.onSuccess(state.userId);
        }

    }

    /**
     * Ignores empty ids. A new or changed id is saved, resumes the sender and is sent to the
     * listeners. On every call, even with an unchanged id, the referrer getter is posted to run
     * 1000 ms later while a referrer is pending or receive_reffer is not empty.
     */
    public void setUserId(String userId) {

        if (TextUtils.isEmpty(userId)) { return; }

        if (TextUtils.isEmpty(state.userId) || !state.userId.equals(userId)) {
            this.getState().userId = userId;
            PrefsUtil.putString("userId", userId);
            if (!TextUtils.isEmpty(userId)) {
                eventUploader.resume();

                notifyUserIdListeners();
            }
        }

        if (StatisticsTasks.isReferrerPending() || !TextUtils.isEmpty(PrefsUtil.getString("receive_reffer")) ) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (SdkConfig.debugLog)  Logger.log("===> Reffer GetterTask will restart after userid ok.");
                    StatisticsTasks.startGetterTask();
                }
            }, 1000);

        }
    }

    /**
     * Copies the listeners under the lock and calls them outside it, so a callback can register or
     * unregister a listener. An exception from any listener ends the loop and is swallowed.
     */
    private void notifyUserIdListeners() {
        if (userIdListeners == null) return;
        if (TextUtils.isEmpty(state.userId)) return;
        try{
            ArrayList<GetUerIdListener> listeners = new ArrayList<>();
            synchronized (userIdListeners){
                listeners.addAll(userIdListeners);
            }
            for (GetUerIdListener listener : listeners) {
                listener.onSuccess(state.userId);
            }
        }catch (Exception e){
        }
    }

    /**
     * Keys are open by default: the result is true when no config is set, when sql_keys is
     * missing, or when the key has no entry. A listed key is open only when the field named by
     * SdkConfig.OPEN_KEY is exactly "1"; a missing field gives "" from optString and so closes the
     * key.
     */
    public boolean isSqlKeyOpen(String key) {

        if (state == null || state.configMap == null) return true;
        boolean isKeyOpen = true;

        Object protocolSqlkeyObj = state.configMap.get("sql_keys");
        if (protocolSqlkeyObj != null && protocolSqlkeyObj instanceof Map) {
            Map<String, JSONObject> sqlkeyObjMap = (Map<String, JSONObject>)protocolSqlkeyObj;

            if (sqlkeyObjMap.containsKey(key)  ) {
                Object objSqlkey = sqlkeyObjMap.get(key);
                if (objSqlkey != null && objSqlkey instanceof JSONObject ) {
                    String sqlkeyStr =((JSONObject) objSqlkey).optString(SdkConfig.OPEN_KEY);
                    if (sqlkeyStr != null) {
                        isKeyOpen = sqlkeyStr.equals("1");
                    }
                }
            }
        }
        return isKeyOpen;
    }

    /**
     * Ignores empty input and the text "null". Otherwise it writes the raw text to the config file
     * first and then parses it, so invalid JSON is still saved to the file but changes nothing in
     * memory.
     */
    public void setConfig(String cfg) {

        if (TextUtils.isEmpty(cfg) || "null".equals(cfg)) return;

        try{
            File dir = mContext.getFilesDir();
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(dir, "config_json_" + AppUtil.getAppId(mContext) + ".txt");
            if (SdkConfig.debugLog) Logger.log("setConfig saved file: " + file.getName() + ",exist: " + file.exists());
            AppUtil.writeFile(cfg, file);

            JSONObject jsonObject = new JSONObject(cfg);
            String ver = jsonObject.optString(SdkConfig.CONFIG_VER_KEY);
            String keys = jsonObject.optString(SdkConfig.KEYS_KEY);


            if (SdkConfig.debugLog) Logger.log("ver:" + ver) ;
            if (SdkConfig.debugLog) Logger.log("keys:" + keys) ;
            if (state.configMap == null) {
                state.configMap = new ConcurrentHashMap<String, Object>();
            }

            // Parsed before the lock is taken, so the clear and refill of configMap happen in one
            // short block.
            Map<String, JSONObject> sqlConfigmap = parseConfigKeys(keys);

            synchronized (state.configMap) {
                state.configMap.clear();

                state.configMap.put("sql_config_ver", ver);
                state.configMap.put("sql_keys", sqlConfigmap);
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each top-level entry into a JSONObject by parsing its string form. For example,
     * {"a":{"x":"1"},"b":5} gives a map holding only a, because parsing "5" throws and is logged.
     * If the keys text itself is malformed, the result is an empty map.
     */
    private Map<String, JSONObject> parseConfigKeys(String keys) {

        Map<String, JSONObject> resultMap = new ConcurrentHashMap<>();
        if (TextUtils.isEmpty(keys)) return resultMap;
        try {
            JSONObject obj = new JSONObject(keys);
            Iterator<String> iterator = obj.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();
                Object value = obj.get(key);
                if (value != null) {
                    try{
                        resultMap.put(key, new JSONObject(value.toString()));
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultMap;
    }

    public Context getContext() {

        return mContext;
    }

    public Handler getHandler() {

        return mHandler;
    }

    private void resetSendState() {

        String sql = "UPDATE EventTable2 set sendState='1',failtime=0 WHERE sendState!='1' OR failtime!=0";
        DbOrder order = DbOrderFactory.sqlOrder(sql, OrderType.ALYDBOrderTypeResetSendState);
        this.executeOrder(order);

    }

    /**
     * Drops the order without notice when it is null or when start has not yet created the
     * database.
     */
    public void executeOrder(DbOrder order){

         if (order != null && database != null) {
            database.addOrder(order);
        }

    }

    // Doubles single quotes so a value can sit inside an SQL string literal.
    private static String escapeSql(String text) {
        return text.replace("'", "''");
    }

    /**
     * Changes the event in place: a null msgKey becomes "", sendState is forced to 1, and a zero
     * date becomes the current time. The text columns are quoted and escaped, so a key of it's
     * becomes 'it''s', while level and date are appended as numbers.
     */
    public void insertEvent(AnalysisEvent analysisEvent){

        if (analysisEvent != null && database != null) {
            DbOrder dbOrder = new DbOrder();
            dbOrder.type = OrderType.ALYDBOrderTypeInsertData;
            if (analysisEvent.msgKey == null) {
                analysisEvent.msgKey ="";
            }
            if (analysisEvent.sendState != 1) {
                analysisEvent.sendState = 1;
            }
            if (analysisEvent.date == 0) {
                analysisEvent.date = System.currentTimeMillis();
            }

            StringBuilder sb = new StringBuilder();
            sb.append("INSERT INTO ");
            sb.append("EventTable2");
            sb.append("(");
            sb.append("key");
            sb.append(", ");
            sb.append("sendState");
            sb.append(", ");
            sb.append("value");
            sb.append(", ");
            sb.append("msgKey");
            sb.append(", ");
            sb.append("level");
            sb.append(", ");
            sb.append("date");
            sb.append(") VALUES (");

            sb.append('\'');
            // String.valueOf turns a null key or value into the text null.
            sb.append(escapeSql(String.valueOf(analysisEvent.key)));
            sb.append('\'');
            sb.append(',');

            sb.append(analysisEvent.sendState);
            sb.append(',');

            sb.append('\'');
            sb.append(escapeSql(String.valueOf(analysisEvent.value)));
            sb.append('\'');
            sb.append(',');

            sb.append('\'');
            sb.append(escapeSql(String.valueOf(analysisEvent.msgKey)));
            sb.append('\'');
            sb.append(',');

            sb.append(analysisEvent.level);
            sb.append(',');

            sb.append(analysisEvent.date);
            sb.append(')');

            dbOrder.sql = sb.toString();
            dbOrder.table = "EventTable2";

            database.addOrder(dbOrder);
        }
    }




    /**
     * A notification less than 12 ms after the last accepted one is ignored, and it does not move
     * the timestamp. For example, if one is accepted at 100, one at 105 is dropped and one at 115
     * passes, because 15 is not below 12.
     */
    @Override
    public void onTableChanged(String tableName) {


        if (SdkConfig.debugLog) Logger.log("onDBInserted call for tableName:" + tableName );

        if (lastInsertTime > 0) {
            long dxtime = System.currentTimeMillis() - lastInsertTime;


            if (dxtime < 12) {

                if (SdkConfig.debugLog) Logger.log("onDatabaseDidInsertData, 两次通知的时间太短，dxtime:" + dxtime);
                return;
            }
        }
        this.lastInsertTime = System.currentTimeMillis();
        if (SdkConfig.debugLog) Logger.log("onDatabaseDidInsertData, will call notifyDatabaseDidInsertEvent");

        eventUploader.scheduleQuery();
    }
    /**
     * Wraps the sender's callback and params into an order on the shared executor; start must have
     * created the database first.
     */
    @Override
    public void execute(OrderCallback resultCallback, Object params) {

        DbOrder order = DbOrderFactory.voidCallOrder(resultCallback, params);
        database.addOrder(order);
    }

    @Override
    public boolean isConnected() {

        // Reports connected when no context exists yet.
        return mContext != null ? AppUtil.isNetworkConnected(mContext) : true;
    }

    @Override
    public boolean isUserReady() {

        // The sender treats the user as ready once a non-empty user id is in the state.
        return !TextUtils.isEmpty(getState().userId);
    }



}
