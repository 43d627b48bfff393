/*
 * Synchronizes call history, RCS messages and visual voicemail between the device's lines and a
 * network message store, through one NMSClient per worker. start() configures the client from
 * SettingsNV and the line's service instance, then issues an incremental search whose pages arrive
 * in onSearchCompleted. push() routes push notifications to the matching sync singleton, schedules
 * a delayed RCS reload or restarts a full sync. purge() turns pending local purge entries into
 * uploads, single deletes and bulk deletes. The msgType codes 1 (call), 2 (RCS), 4 (voicemail
 * inbox) and 8 (voicemail greeting) run through every path, also serve as bit flags in the
 * SYNC_STATE setting, and every outcome ends in a SearchListener call.
 */
package com.lge.jansky.msgsync.agent;

import android.content.Context;
import android.provider.Telephony;
import android.text.TextUtils;

import com.lge.jansky.IntentUtil;
import com.lge.jansky.msgsync.SyncAlarm;
import com.lge.jansky.msgsync.client.MsgSyncClientError;
import com.lge.jansky.msgsync.sync.CallHistorySync;
import com.lge.jansky.msgsync.sync.PurgeObject;
import com.lge.jansky.msgsync.sync.PushInfoUpdate;
import com.lge.jansky.msgsync.sync.RcsMessageSync;
import com.lge.jansky.msgsync.sync.VvmSync;
import com.lge.jansky.provider.iface.CallHistorySyncDB2;
import com.lge.jansky.provider.iface.MyLinesDB2;
import com.lge.jansky.provider.iface.MyLinesDB2.MyLine;
import com.lge.jansky.provider.iface.RcsMessageSyncDB2;
import com.lge.jansky.provider.iface.ServiceInstancesDB2;
import com.lge.jansky.provider.iface.ServiceInstancesDB2.ServiceInstance;
import com.lge.jansky.provider.iface.SettingsNV;
import com.lge.lib.http.client.net.response.JSONObject;
import com.lge.lib.nms.NMSClient;
import com.lge.lib.nms.NMSClientListener;
import com.lge.lib.nms.NMSException;
import com.lge.lib.nms.msg.FileInfo;
import com.lge.lib.nms.msg.MsgObject;
import com.lge.lib.nms.msg.MsgObject.PayloadPart;
import com.lge.lib.nms.msg.PushNotification;
import com.lge.lib.util.DateTimeUtil;
import com.lge.lib.util.ListUtil;
import com.lge.lib.util.log.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Passes itself as the NMSClient listener, so every request it starts calls back into the
 * completion methods of this same instance, and those report to mListener with mLine even when the
 * request was made for another line id.
 */
public class MsgSearchWorker implements NMSClientListener.OnSearchCompletedListener {
    private Context mContext = null;
    private MyLine mLine = null;
    private SearchListener mListener = null;
    private NMSClient mNmsClient = null;
    /**
     * Latest scheduled RCS reload. It is static so that push throttling spans all workers; when it
     * is null or done, the next push starts a fresh delay series.
     */
    private static Future<?> sPushHandler = null;
    /**
     * Extra delay in milliseconds added per push that arrives while a reload is still pending.
     */
    private final static int sRCS_PUSH_DELAY = 700;
    /**
     * Number of consecutive pushes counted against the pending reload; reset to 0 when the window
     * is missed or nothing is pending.
     */
    private static int sRcsPushDelayCounter = 0;
    /**
     * Wall-clock time in milliseconds at which the last reload was scheduled, the reference for
     * the throttling window.
     */
    private static long sPushHanderTime = 0L;

    /**
     * Holds the application context rather than the caller's context, and creates a dedicated
     * NMSClient that stop() cancels.
     */
    public MsgSearchWorker(final Context context, final MyLine line, final SearchListener listener) {
        mContext = context.getApplicationContext();
        mLine = line;
        mListener = listener;
        mNmsClient = new NMSClient(mContext);
    }
    
    /**
     * Issues one incremental search for msgType and returns true only when the request was sent;
     * results arrive later in onSearchCompleted. A token-expiry or any exception is reported to
     * the listener and yields false.
     */
    public boolean start(int msgType) {
        Logger.V("start");
        try {
            SettingsNV nv = new SettingsNV(mContext);
            // The setting is in seconds and the client takes milliseconds, so 30 becomes 30000;
            // zero or a negative value leaves the client's timeout untouched.
            if (nv.getLong("DATA_CONNECTION_SYNC_TIMER", 0L) > 0) {
                mNmsClient.setTimeout((int) nv.getLong("DATA_CONNECTION_SYNC_TIMER", 0L) * 1000);
            }
            mNmsClient.setBaseUrl(nv.getString("NMS_HOST", null));
            mNmsClient.setCallHistoryFolderId(nv.getString("FOLDER_ID_CAL_HISTORY", null));
            mNmsClient.setRscFolderId(nv.getString("FOLDER_ID_RCS", null));
            mNmsClient.setVvmGreetingFolderId(nv.getString("FOLDER_ID_VVM_GREETING", null));
            mNmsClient.setVvmInboxFolderId(nv.getString("FOLDER_ID_VVM_INBOX", null));
            // Page size for the search; a non-positive value falls back to 60, and a missing or
            // non-numeric value throws and is reported as an internal error by the catch below.
            int maxEntries = Integer.parseInt(nv.getString("MAX_SEARCH", null));
            if (maxEntries <= 0) {
                maxEntries = 60;
            }
            ServiceInstancesDB2 db = new ServiceInstancesDB2(mContext);
            // The service instance found by the line's MSISDN supplies both the access token and
            // the per-type last-update timestamps chosen below.
            ServiceInstance mServiceInstance = db.getServiceInstance(mLine.getMsisdn()); 
            mNmsClient.setInstanceToken(mServiceInstance.mServiceInstanceToken);
            Date InstanceTokenExpirationDate = mServiceInstance.getInstanceTokenExpirationDate();
            Date now = new Date(System.currentTimeMillis());
            long update = 0;
           
            // An msgType outside 1, 2, 4 and 8 leaves update at 0, so it searches the default
            // window.
            if (msgType == 1) {
                update = mServiceInstance.mCallUpdatedDate;
            } else if (msgType == 2) {
                update = mServiceInstance.mRcsUpdatedDate;
            } else if (msgType == 4) {
                update = mServiceInstance.mVvmUpdatedDate;
            } else if (msgType == 8) {
                update = mServiceInstance.mVvmGrtUpdatedDate;
            }

            // The search only runs while the instance token is unexpired; otherwise the
            // expired-token service intent for this line is started and the error is reported.
            if (now.before( InstanceTokenExpirationDate) == true) { 
                // Without a previous update, search the last 60 days
                final long minDate = (update > 0) ? update : System.currentTimeMillis() - (60*24*60*60*1000L);
                Logger.V("Update from " + DateTimeUtil.toDateTime(minDate, "yyyy-MM-dd'T'HH:mm:ss'Z'", DateTimeUtil.TIMEZONE_GMT, Locale.US));
                // Passing this as callback routes each result page to onSearchCompleted, which
                // stores the new update time once hasMore is false.
                mNmsClient.search(mLine.getId(), mServiceInstance.mMsisdn, minDate, maxEntries, msgType, this);
                return true;
            } else {
                mContext.startService(IntentUtil.getSitExpiredIntent(mLine.getId())); 
                mListener.onMessageSearchError(mLine, MsgSyncClientError.ERROR_TOKEN_EXPIRED.getValue(), null);
            }
            return false;
        } catch (Exception e) {
            mListener.onMessageSearchError(mLine, MsgSyncClientError.ERROR_INTERNAL_ERROR.getValue(), null);
            Logger.E(e);
        }
        
        return false;   
    }
    
    /**
     * Cancels outstanding requests on this worker's client and always returns true.
     */
    public boolean stop() {
        Logger.V("stop");
        mNmsClient.cancel();

        return true;
    }
    
    /**
     * Parses a push notification and dispatches it by pnsType: "vm" to VvmSync, "call" to
     * CallHistorySync, "rcssession" or "rcspage" to a delayed RCS reload, "notify" with subtype
     * "fullsync" to reFullSync, and anything else to PushInfoUpdate. Returns false with an
     * internal error when notifications are not allowed or processing throws.
     */
    public boolean push(String responsePushMessage) {
        Logger.V("push");
        boolean allowNoti = false;
        try {
            JSONObject jsonObject = null;
            if (responsePushMessage != null) {
                // Removes a comma directly before a closing brace so the parser accepts it, e.g.
                // {"a":1,} becomes {"a":1}; a comma followed by whitespace is left as is.
                jsonObject = new JSONObject(responsePushMessage.replace(",}", "}"));
            }
            // A null message passes a null object here; any exception from this point on,
            // including calling equalsIgnoreCase on a null pnsType, lands in the catch as an
            // internal error.
            PushNotification pushMessage = new PushNotification(jsonObject);
            String pnsType = pushMessage.mPnsType;
            
            Logger.V("PnsType = %s, PnsSubtype = %s", pushMessage.mPnsType, pushMessage.mPnsSubtype);
            MyLinesDB2 mDB = new MyLinesDB2(mContext);
            ArrayList<MyLine> activateLine = mDB.getActivatedLines();
           
            // Notifications count as allowed when any activated line allows them, not only this
            // worker's line.
            for (MyLine testLine : activateLine) {
                if ( testLine.isNotificationAllowed() ) {
                    allowNoti = true;
                }
            }

            if (pnsType.equalsIgnoreCase("vm")) {
                if(allowNoti) {
                    VvmSync.getInstance().sendPushMessage(responsePushMessage);
                } else {
                    mListener.onMessageSearchError(mLine, MsgSyncClientError.ERROR_INTERNAL_ERROR.getValue(), null);
                return false;
                }
            } else if (pnsType.equalsIgnoreCase("call")) {
                if(allowNoti) {
                    CallHistorySync.getInstance().pushUpdate(pushMessage);
                } else {
                    mListener.onMessageSearchError(mLine, MsgSyncClientError.ERROR_INTERNAL_ERROR.getValue(), null);
                return false;
                }
            } else if (pnsType.equalsIgnoreCase("rcssession") || pnsType.equalsIgnoreCase("rcspage")) {
                // RCS pushes also require the default SMS app check; true is returned at once and
                // the finished report comes later from the scheduled task.
                if(allowNoti && isDefaultMessageAppUsed()) {
                    rcsPushUpdate(pushMessage);
                    return true;
                } else {
                    mListener.onMessageSearchError(mLine, MsgSyncClientError.ERROR_INTERNAL_ERROR.getValue(), null);
                    return false;
                }   
            } else {
                // Both this branch and the PushInfoUpdate branch fall through to the finished
                // report with msgtype 0.
                if(pnsType.equalsIgnoreCase("notify") && pushMessage.mPnsSubtype.equalsIgnoreCase("fullsync"))
                    reFullSync(pushMessage.mNmsEventList.mNmsEvent.mNotifyObject.mMessage.mFolderURL);
                else
                    PushInfoUpdate.getInstance().setPushInfo(pushMessage);
            }
            
            // msgtype 0 marks a push-driven completion rather than the end of a search.
            mListener.onMessageSearchFinished(mLine, 0);
            return true;
        } catch (Exception e) {
            mListener.onMessageSearchError(mLine, MsgSyncClientError.ERROR_INTERNAL_ERROR.getValue(), null);
            return false;
        }
    }

    /**
     * Schedules RcsMessageSync.pushUpdate after PUSH_SYNC_DELAY milliseconds plus the throttling
     * increment. The returned PurgeObject chooses the follow-up: purge_delete sends a delete,
     * purge_update fetches the object, and otherwise the listener is told the push is finished.
     */
    private void rcsPushUpdate(final PushNotification pushMessage) {
        SettingsNV nv = new SettingsNV(mContext);
        long pushSyncDelay = Long.parseLong(nv.getString("PUSH_SYNC_DELAY", null));
        Runnable reloader = new Runnable() {
             public void run() {
                 PurgeObject ppo = RcsMessageSync.getInstance().pushUpdate(pushMessage);
                 if ( ppo!= null ) {
                     // After a delete the task still reports finished below; the update branch
                     // returns because objectRequest makes that report itself.
                     if (ppo.mOpreation.equals("purge_delete")) {
                         delete(Long.parseLong(ppo.mLineId), 2, ppo.mResourceUrl);
                     } else if (ppo.mOpreation.equals("purge_update")) {
                         objectRequest(Long.parseLong(ppo.mLineId), ppo.mResourceUrl);
                         return;
                     }
                 }
                 mListener.onMessageSearchFinished(mLine, 0);
           }
             
         };
        ScheduledExecutorService reloadScheduler = Executors.newSingleThreadScheduledExecutor();
        // With no reload pending, the throttle starts again from the base delay.
        if ( sPushHandler == null || sPushHandler.isDone()) {
            sRcsPushDelayCounter = 0;
            sPushHanderTime = 0;
        } else {
            // Pushes arriving in quick succession are delayed further each time
            if ((System.currentTimeMillis() - sPushHanderTime) < (++sRcsPushDelayCounter * sRCS_PUSH_DELAY)) {
                // Example: a push 500 ms after a pending reload was scheduled raises the counter
                // to 1 and 500 < 700 adds 700 ms; another push 1000 ms later raises it to 2 and
                // 1000 < 1400 adds 1400 ms. When the elapsed time exceeds the window the counter
                // returns to 0 and only the base delay applies.
                pushSyncDelay += (sRCS_PUSH_DELAY * sRcsPushDelayCounter);
            } else {
                sRcsPushDelayCounter = 0;
            }
        }
        // The earlier future is replaced but not cancelled, so a reload already pending still runs
        // as well.
        sPushHandler = reloadScheduler.schedule(reloader, pushSyncDelay, TimeUnit.MILLISECONDS);
        sPushHanderTime = System.currentTimeMillis();
        Logger.D("pushDelay = %d, sRcsPushDelayCounter = %d, sPushHanderTime = %d ", pushSyncDelay, sRcsPushDelayCounter, sPushHanderTime);
        // shutdown() only refuses new tasks; the already delayed reload still runs, after which
        // the single thread ends.
        reloadScheduler.shutdown();

    }

    /**
     * Collects pending purge entries from the call (1) or RCS (2) sync singleton; any other type
     * or an empty result is reported as an internal error. The newest updates are uploaded first,
     * then deletes are grouped per activated line and sent singly or in bulk; results arrive in
     * onUploadCompleted and onDeleteCompleted.
     */
    public void purge(int msgType) {
        Logger.V("purge");
        ArrayList<PurgeObject> purgeList = null;
        
        if( msgType == 1) { 
            purgeList = CallHistorySync.getInstance().purge();
        } else if (msgType == 2) {
            purgeList = RcsMessageSync.getInstance().purge();
        }

        if (purgeList == null || purgeList.size() <= 0) {
            mListener.onMessageSearchError(mLine, MsgSyncClientError.ERROR_INTERNAL_ERROR.getValue(), null);
            return;
        }

        // Each entry's operation string decides which list it joins; entries with other operations
        // are ignored.
        ArrayList<PurgeObject> deletePurgeList = getDeleteList(purgeList);
        ArrayList<PurgeObject> updatePurgeList = getUpdateList(purgeList);

        if (updatePurgeList != null && updatePurgeList.size() > 0) {
            Logger.D("updatePurgeList size = %d", updatePurgeList.size());
            for( PurgeObject updatePO : updatePurgeList) {
                // One upload request per entry, carrying its flags to its flag URL.
                upload(Long.parseLong(updatePO.mLineId), msgType, updatePO.mFlagUrl, updatePO.mFlags);
            }
        }

        if (deletePurgeList != null && deletePurgeList.size() > 0) {
            Logger.D("deletePurgeList size = %d", deletePurgeList.size());

            MyLinesDB2 mDB = new MyLinesDB2(mContext);
            ArrayList<MyLine> activateLine = mDB.getActivatedLines();
            // Only entries whose line id matches an activated line are deleted; entries of other
            // lines are left pending.
            if (activateLine.size() > 0) {
                for(MyLine testLIne : activateLine) {   
                    ArrayList<String> linePurgeList = getPurgeListByLineId(testLIne.getId(), deletePurgeList);
                    int deleteListSize = linePurgeList.size();
                    if (deleteListSize <= 0) {
                        continue;
                    }
                    // Ten or fewer URLs go out as individual deletes; larger sets use bulk
                    // requests.
                    if (deleteListSize <= 10 ) {
                        for (String linePurge : linePurgeList) {
                            delete(testLIne.getId(), msgType, linePurge);
                        }
                    } else {
                        SettingsNV nv = new SettingsNV(mContext);
                        final int MAX_BULK_DELETE = Integer.parseInt(nv.getString("MAX_BULK_DELETE", null));
                        if (MAX_BULK_DELETE > 0 && deleteListSize > MAX_BULK_DELETE) {
                            // Delete in chunks of at most MAX_BULK_DELETE entries
                            for (int i=0; i*MAX_BULK_DELETE < deleteListSize; i++) {
                                // Example with 25 URLs and MAX_BULK_DELETE 10: i=0 takes [0,10),
                                // i=1 [10,20), i=2 [20,25), and i=3 stops because 30 is not below
                                // 25. The copy detaches each chunk from the subList view of
                                // linePurgeList.
                                ArrayList<String> deleteList = new ArrayList<String>(linePurgeList.subList(i*MAX_BULK_DELETE, deleteListSize> (i+1)*MAX_BULK_DELETE? (i+1)*MAX_BULK_DELETE: deleteListSize));
                                Logger.D("deleteList size = %d", deleteList.size());
                                bulkDelete(testLIne.getId(), deleteList, msgType);
                            }
                        } else {
                            bulkDelete(testLIne.getId(), linePurgeList, msgType);
                        }
                    }
                }
            }
        }
          
        return; 
    } 

    /**
     * Reports finished first, then fetches a single RCS object (type 2) by resource URL with
     * lineId's token; the result arrives in onObjectRquestCompleted and failures are only logged.
     */
    private void objectRequest(long lineId, String resourceUrl){
      
        try {
            mListener.onMessageSearchFinished(mLine, 0);

            MyLinesDB2 db = new MyLinesDB2(mContext);
            ServiceInstancesDB2 dbInstance = new ServiceInstancesDB2(mContext);
            ServiceInstance mServiceInstance = dbInstance.getServiceInstance(lineId);
            mNmsClient.setInstanceToken(mServiceInstance.mServiceInstanceToken);
            mNmsClient.objectRquest(lineId, 2, resourceUrl, this);
 
        }catch (Exception e ){
            Logger.E("objectRquest fail");
        }
        
    }
   
    
    
    /**
     * For an activated line, sends one bulk delete and then clears that line's call or message
     * sync-allowed flag right after issuing the request; on an exception the flag is set back to
     * 1. reFullSync reads these flags and re-enables a cleared one instead of resyncing.
     */
    private void bulkDelete(long lineId, ArrayList<String> linePurgeList, int msgType) {
        Logger.V("bulkDelete");
        try {
            if (lineIsActivated(lineId)) {
                SettingsNV nv = new SettingsNV(mContext);
                String baseUrl = nv.getString("NMS_HOST", null);
                mNmsClient.setBaseUrl(baseUrl);
                ServiceInstancesDB2 db = new ServiceInstancesDB2(mContext);
                ServiceInstance mServiceInstance = db.getServiceInstance(lineId); 
                mNmsClient.setInstanceToken(mServiceInstance.mServiceInstanceToken);
                mNmsClient.bulkDelete(lineId, msgType, mServiceInstance.mMsisdn, linePurgeList, this);
                
                if(msgType == 1) {
                    db.setAllowCallSync(lineId, 0);
                } else if(msgType == 2) {
                    db.setAllowMessageSync(lineId, 0);
                }
            } else {
                mListener.onMessageSearchError(mLine, MsgSyncClientError.ERROR_NOT_ACTIVE_LINE.getValue(), null);
            }
        } catch (Exception e) {
            mListener.onMessageSearchError(mLine, MsgSyncClientError.ERROR_INTERNAL_ERROR.getValue(), null);
            ServiceInstancesDB2 db = new ServiceInstancesDB2(mContext);
            if(msgType == 1) {
                db.setAllowCallSync(lineId, 1);
            } else if(msgType == 2) {
                db.setAllowMessageSync(lineId, 1);
            }
            Logger.E(e);
        }
    }
  
    
    /**
     * Deletes one resource. Base URL and token are set again for lineId, which may differ from
     * mLine, before the request; an inactive line reports ERROR_NOT_ACTIVE_LINE.
     */
    private void delete(long lineId, int msgType, String resourceUrl) {
        Logger.V("delete");
        try {
            if (lineIsActivated(lineId)) {
                
                SettingsNV nv = new SettingsNV(mContext);
                String baseUrl = nv.getString("NMS_HOST", null);
                mNmsClient.setBaseUrl(baseUrl);
                ServiceInstancesDB2 db = new ServiceInstancesDB2(mContext);
                ServiceInstance mServiceInstance = db.getServiceInstance(lineId); 
                mNmsClient.setInstanceToken(mServiceInstance.mServiceInstanceToken);
                mNmsClient.delete(lineId, msgType, resourceUrl, this);
            } else {
                mListener.onMessageSearchError(mLine, MsgSyncClientError.ERROR_NOT_ACTIVE_LINE.getValue(), null);
            }
        } catch (Exception e) {
            mListener.onMessageSearchError(mLine, MsgSyncClientError.ERROR_INTERNAL_ERROR.getValue(), null);
            Logger.E(e);
        }
    }    
    
    /**
     * Sends the given flags for one object to its flag URL after the same activation check and
     * client setup as delete.
     */
    private void upload(long lineId, int msgType, String flag_url, int flags) {
        Logger.V("upload");
        try {
           if (lineIsActivated(lineId)) { 
                SettingsNV nv = new SettingsNV(mContext);
                String baseUrl = nv.getString("NMS_HOST", null);
                mNmsClient.setBaseUrl(baseUrl);
                ServiceInstancesDB2 db = new ServiceInstancesDB2(mContext);
                ServiceInstance mServiceInstance = db.getServiceInstance(lineId); 
                mNmsClient.setInstanceToken(mServiceInstance.mServiceInstanceToken);
                mNmsClient.upload(lineId, msgType, flag_url, flags, this);
           } else {
               mListener.onMessageSearchError(mLine, MsgSyncClientError.ERROR_NOT_ACTIVE_LINE.getValue(), null);
           }
            
        } catch (Exception e) {
            mListener.onMessageSearchError(mLine, MsgSyncClientError.ERROR_INTERNAL_ERROR.getValue(), null);
            Logger.E(e);
        }
    }    
    
    /**
     * Requests a payload download for lineId; unlike the delete and upload paths it neither checks
     * activation nor resets the base URL, using whatever start() or an earlier request set.
     */
    public void payload(long lineId, String messageId, String icon_url) {
        Logger.V("payload");
        try {
            ServiceInstancesDB2 db = new ServiceInstancesDB2(mContext);
            ServiceInstance mServiceInstance = db.getServiceInstance(lineId); 
            mNmsClient.setInstanceToken(mServiceInstance.mServiceInstanceToken);
            mNmsClient.payloadRequest(lineId, messageId, icon_url, this);
        } catch (Exception e) {
            mListener.onMessageSearchError(mLine, MsgSyncClientError.ERROR_INTERNAL_ERROR.getValue(), null);
            Logger.E(e);
        }
    }
    
    /**
     * Returns null for an empty input, otherwise the purge_delete entries in their original order,
     * possibly none.
     */
    private ArrayList<PurgeObject> getDeleteList(final ArrayList<PurgeObject> purgeList) {
        ArrayList<PurgeObject> deletePurgeList = new ArrayList<PurgeObject>();
        if (purgeList.size() == 0) {
            return null;
        }
        
        for(PurgeObject purgeObject : purgeList) {
            if(purgeObject.mOpreation.equals("purge_delete")) {
                deletePurgeList.add(purgeObject);
            }
        }
       
        return deletePurgeList;
    }
    
    /**
     * Scans from the end of the list, so it keeps the last 20 purge_update entries in reverse
     * order; with 30 such entries at indexes 0 to 29, indexes 29 down to 10 are kept.
     */
    private ArrayList<PurgeObject> getUpdateList(final ArrayList<PurgeObject> purgeList) {
        ArrayList<PurgeObject> updatePurgeList;
        final int UPDATE_LIST_SIZE = 20;
        final int purgeListSize = purgeList.size();
        int updateListCount = 0;
        if (purgeListSize == 0) {
            return null;
        }
        updatePurgeList = new ArrayList<PurgeObject>(UPDATE_LIST_SIZE);
        //Get Latest purge data
        for (int i = purgeListSize - 1; i >= 0; i--) {
            // Once 20 are taken the loop keeps running but adds nothing more.
            if ((updateListCount <= UPDATE_LIST_SIZE-1) && (purgeList.get(i).mOpreation.equals("purge_update")) ) {
                updatePurgeList.add(purgeList.get(i));
                updateListCount++;
            }
        }

        return updatePurgeList;
    }
    
    /**
     * Collects resource URLs of entries for one line; the boxed lineId is unboxed in the
     * comparison, so == compares numeric values.
     */
    private ArrayList<String> getPurgeListByLineId(Long lineId, final ArrayList<PurgeObject> purgeList) {
        ArrayList<String> linePurgeList = new ArrayList<String>();
        
        for( PurgeObject purge : purgeList) {
            if (Long.parseLong(purge.mLineId) == lineId) {
                linePurgeList.add(purge.mResourceUrl);
            }
        }
        
        return linePurgeList;
    }
    
    /**
     * True only when the system's default SMS package equals one fixed package name; a null or
     * empty result means false.
     */
    private boolean isDefaultMessageAppUsed() {

        String strDefaultState = Telephony.Sms.getDefaultSmsPackage(mContext);

        if (TextUtils.isEmpty(strDefaultState)) {
            return false;
        }

        if (strDefaultState.equals("com.android.mms")) {
            return true;
        }

        return false;
    }

    @Override
    public void onSearchCompleted(int msgtype, String response, final ArrayList<MsgObject> objects, final boolean hasMore) {
        Logger.V("onSearchCompleted (size=%d, hasMore=%s)", ListUtil.size(objects), hasMore);
        if (msgtype == 1) {
            if(mLine == null) {
                mListener.onMessageSearchError(mLine, MsgSyncClientError.ERROR_INTERNAL_ERROR.getValue(), null);
                return;
            }
            final ArrayList<MsgObject> callHistories = new ArrayList<MsgObject>();
            for (MsgObject msgobj : objects) {
                callHistories.add(msgobj);
            }
            if ( callHistories.size() > 0) {
                Logger.V("# of call history: " + ListUtil.size(callHistories));
            
                mListener.onMessageSearchReceived(mLine, 1, callHistories.size());
                CallHistorySync.getInstance().update(mLine, callHistories);
            }
            // Running sync only after the last page makes it run once over all pages.
            if (hasMore == false) {
                CallHistorySync.getInstance().sync(mLine);
                ServiceInstancesDB2 db = new ServiceInstancesDB2(mContext);
                db.setCallUpdatedDate(mLine.getMsisdnId(), System.currentTimeMillis());
                mListener.onMessageSearchFinished(mLine, msgtype);
            }

        } else if (msgtype == 4) {
            ServiceInstancesDB2 db = new ServiceInstancesDB2(mContext);
            ServiceInstance instance = db.getServiceInstance(mLine.getMsisdn());
            // completeSync is true when no voicemail inbox update was ever recorded, including
            // after reFullSync reset the date to 0.
            boolean completeSync = (instance.mVvmUpdatedDate == 0L) ? true : false;
            if (ListUtil.size(objects) > 0) {
                // VvmSync receives the raw response string rather than the parsed objects, and
                // null for an empty page.
                VvmSync.getInstance().sendSyncObject(response, completeSync, mLine.getMsisdn(), msgtype);
            } else {
                VvmSync.getInstance().sendSyncObject(null, completeSync, mLine.getMsisdn(), msgtype);
            }

            if (hasMore == false) {
                db.setVvmUpdatedDate(mLine.getMsisdnId(), System.currentTimeMillis());
                mListener.onMessageSearchFinished(mLine, msgtype);
            }
        } else if (msgtype == 8) {

            ServiceInstancesDB2 db = new ServiceInstancesDB2(mContext);
            ServiceInstance instance = db.getServiceInstance(mLine.getMsisdn());
            // Same rule as the inbox branch, using the greeting's own update date.
            boolean completeSync = (instance.mVvmGrtUpdatedDate == 0L) ? true : false;
            if (ListUtil.size(objects) > 0) {
                VvmSync.getInstance().sendSyncObject(response, completeSync, mLine.getMsisdn(), msgtype);
            } else {
                VvmSync.getInstance().sendSyncObject(null, completeSync, mLine.getMsisdn(), msgtype);
            }

            if (hasMore == false) {
                db.setVvmGrtUpdatedDate(mLine.getMsisdnId(), System.currentTimeMillis());
                mListener.onMessageSearchFinished(mLine, msgtype);
            }
        } else if (msgtype == 2) {
            if(mLine == null) {
                mListener.onMessageSearchError(mLine, MsgSyncClientError.ERROR_INTERNAL_ERROR.getValue(), null);
                return;
            }
            // Skips objects without an IMDN message id, and those whose payload URL contains
            // "session" or "x-rcs-chat-gso"; lowercasing both sides makes the match
            // case-insensitive.
            final ArrayList<MsgObject> rcsMessages = new ArrayList<MsgObject>();
            for (MsgObject msgobj : objects) {
                if (TextUtils.isEmpty(msgobj.mAttributes.get("IMDN-MESSAGE-ID"))) {
                    Logger.V("Skip add message array. message-id is empty");
                    continue;
                }else if (msgobj.mPayloadURL != null && (msgobj.mPayloadURL.toLowerCase().contains("Session".toLowerCase()) || msgobj.mPayloadURL.toLowerCase().contains("X-RCS-Chat-GSO".toLowerCase()))) {
                    Logger.V("Skip add message array. session/GSO data");
                    continue;
                }
                rcsMessages.add(msgobj);
            }
            if( rcsMessages.size() > 0) {
                Logger.V("# of rcs Messages: " + ListUtil.size(rcsMessages));
                mListener.onMessageSearchReceived(mLine, 2, rcsMessages.size());
                RcsMessageSync.getInstance().update(mLine, rcsMessages); 
            } 
            // Unlike call history, RCS sync runs on every page, not just the last.
            RcsMessageSync.getInstance().sync(mLine);
            
            // Downloads each payload part that has an href and is not a file-transfer descriptor,
            // or else the whole payload URL; an NMSException reports an error but the loop
            // continues with the next message.
            for (MsgObject msgobj : rcsMessages){
                try {
                    if(msgobj.mPayloadParts.size() > 0 ) {
                        for (PayloadPart plpobj : msgobj.mPayloadParts) {
                            if(!TextUtils.isEmpty(plpobj.mHref) && !plpobj.mContentType.equalsIgnoreCase("Application/X-CPM-File-Transfer")) {
                                Logger.V("download PayloadPart");
                                mNmsClient.payloadRequest(mLine.getId(), msgobj.mAttributes.get("IMDN-MESSAGE-ID"), plpobj.mHref, this);
                            }
                        }
                    } else if (!TextUtils.isEmpty(msgobj.mPayloadURL)) {
                        Logger.V("download payload");
                        mNmsClient.payloadRequest(mLine.getId(), msgobj.mAttributes.get("IMDN-MESSAGE-ID"), msgobj.mPayloadURL, this);
                    } 
                } catch (NMSException e) {
                    mListener.onMessageSearchError(mLine, MsgSyncClientError.ERROR_INTERNAL_ERROR.getValue(), null);
                    Logger.E(e);
                }
               
            }
            
            // checkDelete and the new RCS update date happen once, after the final page.
            if (hasMore == false) {
                RcsMessageSync.getInstance().checkDelete(mLine);
                ServiceInstancesDB2 db = new ServiceInstancesDB2(mContext);
                db.setRcsUpdatedDate(mLine.getMsisdnId(), System.currentTimeMillis());
                mListener.onMessageSearchFinished(mLine, msgtype);
            }
        }
    }
    
    @Override
    public void onObjectRquestCompleted(long lineId, MsgObject object) {
        if (TextUtils.isEmpty(object.mAttributes.get("IMDN-MESSAGE-ID"))) {
            Logger.V("Skip request object. message-id is empty");
            return;
        }else if( lineIsActivated(lineId) == false) {
            Logger.V("line is not activated");
            return;
        }
        MyLinesDB2 db = new MyLinesDB2(mContext);
        MyLine line = db.getMyLine(lineId); 
        final ArrayList<MsgObject> rcsMessages = new ArrayList<MsgObject>();
        
        rcsMessages.add(object);
        RcsMessageSync.getInstance().update(line, rcsMessages);
        if(RcsMessageSync.getInstance().objectUpdate(line, object) == false) {
            Logger.V("object already exist. skip request object");
            RcsMessageSync.getInstance().checkDelete(line);
            return;
        }

        try {
            if(object.mPayloadParts.size() > 0 ) {
                for (PayloadPart plpobj : object.mPayloadParts) {
                    if(!TextUtils.isEmpty(plpobj.mHref) && !plpobj.mContentType.equalsIgnoreCase("Application/X-CPM-File-Transfer")) {
                        Logger.V("download object PayloadPart");
                        mNmsClient.payloadRequest(line.getId(), object.mAttributes.get("IMDN-MESSAGE-ID"), plpobj.mHref, this);
                    }
                }
            
            }  else if (!TextUtils.isEmpty(object.mPayloadURL)) {
                Logger.V("download object payload");
                mNmsClient.payloadRequest(line.getId(), object.mAttributes.get("IMDN-MESSAGE-ID"), object.mPayloadURL, this);
            }
        } catch (NMSException e) {
            mListener.onMessageSearchError(mLine, MsgSyncClientError.ERROR_INTERNAL_ERROR.getValue(), null);
            Logger.E(e);
        }

        RcsMessageSync.getInstance().checkDelete(line);

    }

    /**
     * Status 1 means activated; any other status counts as not activated.
     */
    private boolean lineIsActivated(Long lineId) {
        MyLinesDB2 db = new MyLinesDB2(mContext);
        MyLine line = db.getMyLine(lineId.longValue()); 
       
        return (line.getStatus() == 1);
    }    

    /**
     * Example: a resource URL containing "tel%3a%2b<msisdn>/folder" yields "<msisdn>", which is
     * then looked up as a line; the match on the encoded prefix is case-sensitive.
     */
    private MyLine getPushMessageLine(String resourceURL) {
        
        // The msisdn follows the encoded "tel:+" prefix in the resource URL
        String[] splitedMsisdn = resourceURL.split("tel%3a%2b")[1].split("/");
        
        MyLinesDB2 db = new MyLinesDB2(mContext);
        MyLine pushLine = db.getMyLine(splitedMsisdn[0]);
        if( pushLine != null ) {
            return pushLine;
        }
        return null;
        
    }
    
    /**
     * Maps a resource URL to a msgType by folder id; the first contained id wins and 0 means no
     * match. Two fixed folder ids are also treated as RCS (2) alongside the configured RCS folder.
     */
    private int getMsgType(String resourceURL) {

        SettingsNV nv = new SettingsNV(mContext);

        String callHistoryFolderId = nv.getString("FOLDER_ID_CAL_HISTORY", null);
        String rscFolderId = nv.getString("FOLDER_ID_RCS", null);
        String vvmGreetingFolderId = nv.getString("FOLDER_ID_VVM_GREETING", null);
        String vvmInboxFolderId = nv.getString("FOLDER_ID_VVM_INBOX", null);
        String chatFolderId = "97d38f52-bed0-4046-8784-bb110e3b0ea3";
        String ftFolderId = "4b6ff8a1-df89-4c59-9ebf-4d73f95540d4";

        if (resourceURL.contains(callHistoryFolderId)) {
            return 1;
        } else if (resourceURL.contains(rscFolderId)) {
            return 2;
        } else if (resourceURL.contains(chatFolderId)) {
            return 2;
        } else if (resourceURL.contains(ftFolderId)) {
            return 2;
        } else if (resourceURL.contains(vvmGreetingFolderId)) {
            return 8;
        } else if (resourceURL.contains(vvmInboxFolderId)) {
            return 4;
        }
        return 0;
    }
    
    /**
     * Prepares a complete resync for the folder named in a fullsync push. For call and RCS, a
     * cleared sync-allowed flag is only set back to 1 and nothing else happens; otherwise the
     * update date goes to 0 and the line's local records are deleted. Voicemail types just reset
     * their date, and are skipped when it is already 0.
     */
    private void reFullSync(String resourceURL) {
        
        if (TextUtils.isEmpty(resourceURL)) {
            Logger.E("Full sync URL is Null");
            return;
        }
        int msgType = getMsgType(resourceURL);
        MyLine pushLine = getPushMessageLine(resourceURL);
        if( pushLine == null || msgType == 0) {
            Logger.E("Full sync Line is Null");
            return;
        }
        
        ServiceInstancesDB2 db = new ServiceInstancesDB2(mContext);
        ServiceInstance instance = db.getServiceInstance(pushLine.getMsisdn());
        
        if (msgType == 1) {
            // CALL
            if ( !pushLine.isCallSyncAllowed() ) {
                db.setAllowCallSync(pushLine.getMsisdnId(), 1);
                Logger.V("quit full sync setAllowCallSync 1");
                return;
            } else {
                db.setCallUpdatedDate(pushLine.getMsisdnId(), 0);
                CallHistorySyncDB2 callDB = new CallHistorySyncDB2(mContext);
                callDB.deleteCallHistoryByLineID(pushLine.getId());
            }
            
        } else if( msgType == 2) {
            // CHAT
            if ( !pushLine.isMessageSyncAllowed() ) {
                db.setAllowMessageSync(pushLine.getMsisdnId(), 1);
                Logger.V("quit full sync setAllowMessageSync 1");
                return;
            } else {
                db.setRcsUpdatedDate(pushLine.getMsisdnId(), 0);
                RcsMessageSyncDB2 rcsDB = new RcsMessageSyncDB2(mContext);
                rcsDB.deleteRcsMessageByLineID(pushLine.getId());
            }
            
        } else if( msgType == 4) {
            if(instance.mVvmUpdatedDate == 0) {
                return;
            } else {
                db.setVvmUpdatedDate(pushLine.getMsisdnId(), 0);
            }
        } else if (msgType == 8) {
            
            if(instance.mVvmGrtUpdatedDate == 0) {
                return;
            } else {
                db.setVvmGrtUpdatedDate(pushLine.getMsisdnId(), 0);
            }
        }
        
        setStartSync(msgType);
    }
    
    /**
     * SYNC_STATE is a bitmask of msgTypes; the bit is added only when absent, so the addition acts
     * as an OR: state 3 with type 4 becomes 7, while type 2 leaves 3 unchanged. A sync of all
     * lines is then triggered.
     */
    private void setStartSync(int msgType) {
        SettingsNV nv = new SettingsNV(mContext);
        int status = nv.getInt("SYNC_STATE", 0);
        if ( (msgType & status ) == 0 ) {
            status += msgType;
            nv.setInt("SYNC_STATE", status);
        }

        SyncAlarm.syncAllNow(mContext);
    }
    
    @Override
    public void onDeleteCompleted(boolean isSuccessful, int msgType, final ArrayList<String> linePurgeList) {

        Logger.V("linePurgeList size = %d", linePurgeList.size());
        for( String deleteUrl : linePurgeList ) {
            if( msgType == 1) {
                CallHistorySync.getInstance().deleteComplete(deleteUrl);
            } else if (msgType == 2) {
                RcsMessageSync.getInstance().deleteComplete(deleteUrl);
            }
        }
        
        mListener.onMessageSearchFinished(mLine, 0); 
    }
    
    @Override
    public void onUploadCompleted(boolean isSuccessful, int msgType, String flag_url, int flags) {
        if( msgType == 1) {
            CallHistorySync.getInstance().updateComplete(flag_url, flags);
        } else if (msgType == 2) {
            RcsMessageSync.getInstance().updateComplete(flag_url, flags);
        }
        mListener.onMessageSearchFinished(mLine, 0); 
    }

    @Override
    public void onError(int error, String description) {
        mListener.onMessageSearchError(mLine, error, description);        
    }

    @Override
    public void onPayLoadRequestCompleted(final ArrayList<FileInfo> payloadObjectSync, boolean isSuccessful) {
        int numberOfContents = 0;
        
        if( isSuccessful ) {
            if( payloadObjectSync.size() > 1 && RcsMessageSync.getInstance().isExistPayloadObject(payloadObjectSync.get(0), payloadObjectSync.size()) == true) {
                Logger.V("already exist. do not insert");
                return;
            }
            
            for (FileInfo payloadObject : payloadObjectSync) {
                if (payloadObject.getPayloadContent() == null) {
                    RcsMessageSync.getInstance().insertRcsFileInfo(payloadObject, numberOfContents);
                } else {
                    RcsMessageSync.getInstance().updateRcsContent(payloadObject, numberOfContents);
                }
                numberOfContents++;
            }
        } else {
            for (FileInfo payloadObject : payloadObjectSync) {
                RcsMessageSync.getInstance().deleteRcsContent(payloadObject);
            }
        }
    }
    

    /**
     * Receives search progress, completion and errors; msgtype 0 in onMessageSearchFinished marks
     * push, purge and object completions rather than a finished search.
     */
    public interface SearchListener {
        public abstract void onMessageSearchReceived(MyLine line, int msgtype, int objectCount);
        public abstract void onMessageSearchFinished(MyLine line, int msgtype);
        public abstract void onMessageSearchError(MyLine line, int errorcode, String description);
    }
}
