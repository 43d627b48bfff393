/*
 * Parses a push-notification JSON object into a tree of public-field holder classes, all filled
 * eagerly in their constructors. The outer constructor reads the top-level scalars and flattens
 * the recipients array into one comma-joined string. It then hands "message" to NotiMessage, which
 * may nest EventBody, Permission and Data, and "nmsEventList" to NmsEventList, which nests
 * NmsEvent and then one of ChangedObject, DeletedObject or NotifyObject, each of which may carry a
 * Message with Content and RcsData. Every nested constructor throws on a null argument, and since
 * no caller catches, one such throw aborts the whole PushNotification; getFlags alone absorbs its
 * own failure.
 */
package com.lge.lib.nms.msg;

import com.lge.lib.http.client.net.response.JSONArray;
import com.lge.lib.http.client.net.response.JSONObject;
import com.lge.lib.util.log.Logger;

import java.util.ArrayList;

public class PushNotification {

    /**
     * PushNotification
     */
    public String                    mXTransactionId        = null;
    public String                    mServiceName           = null;
    /**
     * The -1 never survives construction: the constructor always assigns optInt("TTL", 0), so a
     * notification without a TTL key reads 0, not -1.
     */
    public int                       mTtl                   = -1;
    public String                    mRecipients            = null; // comma-separated recipient URIs
    public String                    mChannel               = null;
    public String                    mPnsType               = null;
    public String                    mPnsSubtype            = null;
    public String                    mPnsTime               = null;
    /**
     * Stays null unless the input has an "nmsEventList" object.
     */
    public NmsEventList              mNmsEventList          = null;
    /**
     * Boxed, but the constructor always assigns optBoolean("forkToSender", false), so after
     * construction it is non-null and false when the key is absent.
     */
    public Boolean                   mForkToSender          = null;
    /**
     * Stays null unless the input has a "message" object.
     */
    public NotiMessage               mNotiMessage           = null;

    /**
     * nmsEventList
     */
    public static class NmsEventList {

        /**
         * Holds only the first element of the "nmsEvent" array; any further events are not parsed.
         */
        public NmsEvent mNmsEvent = null;

        /**
         * A null argument throws; an input without an "nmsEvent" array leaves mNmsEvent null
         * without error.
         */
        public NmsEventList(JSONObject jsonNmsEventList) throws Exception {
            if (jsonNmsEventList == null) {
                throw new Exception("Empty JSON object");
            }

            JSONArray jsonNmsEvent = null;
            JSONObject jsonNmsEventData = null;

            jsonNmsEvent = jsonNmsEventList.optJSONArray("nmsEvent");

            if (jsonNmsEvent != null) {
                // When optJSONObject(0) returns null, NmsEvent's constructor throws, and that
                // exception passes up through PushNotification's constructor, so no notification
                // object is produced.
                jsonNmsEventData = jsonNmsEvent.optJSONObject(0);
                // save first entry only
                mNmsEvent = new NmsEvent(jsonNmsEventData);
            }
        }
    }

    /**
     * nmsEvent
     */
    public static class NmsEvent {
        /**
         * At most one of these three fields is set for any event, as chosen by the constructor
         * below.
         */
        public ChangedObject mChangedObject = null;
        public DeletedObject mDeletedObject = null;
        public NotifyObject  mNotifyObject  = null;

        public NmsEvent(JSONObject jsonNmsEvent) throws Exception {
            if (jsonNmsEvent == null) {
                throw new Exception("Empty JSON object");
            }

            JSONObject jsonObject = null;

            // Keys are checked in fixed precedence: changedObject over deletedObject over
            // notifyObject. If several are present only the first found is parsed; if none is
            // present all three fields stay null and no exception is raised.
            jsonObject = jsonNmsEvent.optJSONObject("changedObject");
            if (jsonObject != null) {
                Logger.V("changedObject =%s", jsonObject);
                mChangedObject = new ChangedObject(jsonObject);
            } else {
                jsonObject = jsonNmsEvent.optJSONObject("deletedObject");
                if (jsonObject != null) {
                    Logger.V("deletedObject =%s", jsonObject);
                    mDeletedObject = new DeletedObject(jsonObject);
                } else {
                    jsonObject = jsonNmsEvent.optJSONObject("notifyObject");
                    if (jsonObject != null) {
                        Logger.V("notifyObject =%s", jsonObject);
                        mNotifyObject = new NotifyObject(jsonObject);
                    }
                }
            }
        }
    }

    /**
     * changedObject
     */
    public static class ChangedObject {
        public String       mParentFolder  = null;
        public ArrayList<String> mFlags         = null;
        public String       mResourceURL   = null;
        public String       mCorrelationId = null;
        public Message      mMessage       = null;

        /**
         * Reads folder, flags, resource URL and correlation id as plain strings, each null when
         * its key is absent, then an optional nested message.
         */
        public ChangedObject(JSONObject jsonChangedObject) throws Exception {
            if (jsonChangedObject == null) {
                throw new Exception("Empty JSON object");
            }

            JSONObject jsonObject = null;

            mParentFolder = jsonChangedObject.optString("parentFolder", null);
            // mFlags is never null after this line: getFlags returns a list on every path, empty
            // when "flags" or its inner "flag" array is missing.
            mFlags = getFlags(jsonChangedObject.optJSONObject("flags"));
            mResourceURL = jsonChangedObject.optString("resourceURL", null);
            mCorrelationId = jsonChangedObject.optString("correlationId", null);

            // A missing "message" leaves mMessage null; a present one that fails to parse aborts
            // this constructor.
            jsonObject = jsonChangedObject.optJSONObject("message");
            if (jsonObject != null) {
                mMessage = new Message(jsonObject);
            }
        }
    }

    /**
     * deletedObject
     */
    public static class DeletedObject {

        public String  mResourceURL   = null;
        public String  mCorrelationId = null;
        public Message mMessage       = null;

        /**
         * Same parsing as ChangedObject but without the parent folder and flags.
         */
        public DeletedObject(JSONObject jsonDeletedObject) throws Exception {
            if (jsonDeletedObject == null) {
                throw new Exception("Empty JSON object");
            }

            JSONObject jsonObject = null;

            mResourceURL = jsonDeletedObject.optString("resourceURL", null);
            mCorrelationId = jsonDeletedObject.optString("correlationId", null);

            jsonObject = jsonDeletedObject.optJSONObject("message");
            if (jsonObject != null) {
                mMessage = new Message(jsonObject);
            }
        }
    }

    /**
     * notifyObject
     */
    public static class NotifyObject {
        public Message mMessage = null;

        /**
         * Carries only the optional nested message; with no "message" key the object is valid but
         * mMessage is null.
         */
        public NotifyObject(JSONObject jsonNotifyObject) throws Exception {
            if (jsonNotifyObject == null) {
                throw new Exception("Empty JSON object");
            }

            JSONObject jsonObject = null;

            jsonObject = jsonNotifyObject.optJSONObject("message");
            if (jsonObject != null) {
                mMessage = new Message(jsonObject);
            }
        }
    }

    /**
     * message
     */
    public static class NotiMessage {
        public String     mChangeTime              = null;
        public String     mDeviceGroup             = null;
        public String     mTransactionId           = null;
        public String     mMsisdn                  = null;
        public String     mGrantorId               = null;
        public String     mGrantStatus             = null;
        public String     mDeviceId                = null;
        public String     mConditionType           = null;
        public String     mReason                  = null;
        public String     mFriendlyName            = null;
        public String     mVimsi                   = null;
        public String     mOldDeviceName           = null;
        public String     mDeviceName              = null;
        public String     mCertificateId           = null;
        public String     mCertificateExpiredTime  = null;
        public String     mServiceName             = null;
        public String     mSipUsername             = null;
        public String     mSipExpiredTime          = null;
        public String     mContent                 = null;
        public String     mUserId                  = null;
        public String     mNotifyTime              = null;
        public String     mText                    = null;
        public String     mVersion                 = null;
        public String     mEventType               = null;
        public EventBody  mEventBody               = null;

        /**
         * Every field is read with optString and a null fallback, so each absent key yields null
         * independently of the others; keys are the hyphenated server names.
         */
        public NotiMessage(JSONObject jsonNotiMessage) throws Exception {
            if (jsonNotiMessage == null) {
                throw new Exception("Empty JSON object");
            }

            JSONObject jsonObject = null;

            mDeviceId = jsonNotiMessage.optString("device-id", null);
            mConditionType = jsonNotiMessage.optString("condition-type", null);
            mReason = jsonNotiMessage.optString("reason", null);
            mUserId = jsonNotiMessage.optString("user-id", null);
            mDeviceName = jsonNotiMessage.optString("device-name", null);
            mVimsi = jsonNotiMessage.optString("vimsi", null);
            mCertificateId = jsonNotiMessage.optString("certificate-id", null);
            mCertificateExpiredTime = jsonNotiMessage.optString(
                    "certificate-expired-time", null);
            mContent = jsonNotiMessage.optString("content", null);
            mServiceName = jsonNotiMessage.optString("service-name", null);
            mSipUsername = jsonNotiMessage.optString("sip-username", null);
            mSipExpiredTime = jsonNotiMessage.optString("sip-expired-time", null);
            mOldDeviceName = jsonNotiMessage.optString("old-device-name", null);
            mFriendlyName = jsonNotiMessage.optString("friendly-name", null);
            mTransactionId = jsonNotiMessage.optString("transaction-id", null);
            mMsisdn = jsonNotiMessage.optString("msisdn", null);
            mGrantorId = jsonNotiMessage.optString("grantor-id", null);
            mGrantStatus = jsonNotiMessage.optString("grant-status", null);
            mChangeTime = jsonNotiMessage.optString("change-time", null);
            mNotifyTime = jsonNotiMessage.optString("notify-time", null);
            mText = jsonNotiMessage.optString("text", null);
            mVersion = jsonNotiMessage.optString("version", null);
            mEventType = jsonNotiMessage.optString("event-type", null);

            // The optional "event-body" object is parsed recursively; an exception from EventBody
            // propagates out of this constructor.
            jsonObject = jsonNotiMessage.optJSONObject("event-body");
            if (jsonObject != null) {
                mEventBody = new EventBody(jsonObject);
            }
        }
    }

    /**
     * event-body
     */
    public static class EventBody {
        public String      mChangeTime             = null;
        public String      mDeviceGroup            = null;
        public String      mTransactionId          = null;
        public String      mMsisdn                 = null;
        public String      mGrantorId              = null;
        public String      mGrantStatus            = null;
        public String      mDeviceId               = null;
        public String      mConditionType          = null;
        public String      mReason                 = null;
        public String      mFriendlyName           = null;
        public String      mVimsi                  = null;
        public String      mOldDeviceName          = null;
        public String      mDeviceName             = null;
        public String      mCertificateId          = null;
        public String      mCertificateExpiredTime = null;
        public String      mServiceName            = null;
        public String      mSipUsername            = null;
        public String      mSipExpiredTime         = null;
        public String      mContent                = null;
        public String      mUserId                 = null;
        public Permission  mPermission             = null;
        public String      mOwnerId                = null;
        public String      mOrigOwnerId            = null;

        /**
         * Reads mostly the same hyphenated keys as NotiMessage, plus "owner-id", "orig-owner-id"
         * and a nested "permission", but not notify-time, text, version or event-type.
         */
        public EventBody(JSONObject jsonEventBody) throws Exception {
            if (jsonEventBody == null) {
                throw new Exception("Empty JSON object");
            }

            JSONObject jsonObject = null;

            mDeviceId = jsonEventBody.optString("device-id", null);
            mConditionType = jsonEventBody.optString("condition-type", null);
            mReason = jsonEventBody.optString("reason", null);
            mUserId = jsonEventBody.optString("user-id", null);
            mDeviceName = jsonEventBody.optString("device-name", null);
            mVimsi = jsonEventBody.optString("vimsi", null);
            mCertificateId = jsonEventBody.optString("certificate-id", null);
            mCertificateExpiredTime = jsonEventBody.optString("certificate-expired-time",
                    null);
            mContent = jsonEventBody.optString("content", null);
            mServiceName = jsonEventBody.optString("service-name", null);
            mSipUsername = jsonEventBody.optString("sip-username", null);
            mSipExpiredTime = jsonEventBody.optString("sip-expired-time", null);
            mOldDeviceName = jsonEventBody.optString("old-device-name", null);
            mFriendlyName = jsonEventBody.optString("friendly-name", null);
            mTransactionId = jsonEventBody.optString("transaction-id", null);
            mMsisdn = jsonEventBody.optString("msisdn", null);
            mGrantorId = jsonEventBody.optString("grantor-id", null);
            mGrantStatus = jsonEventBody.optString("grant-status", null);
            mChangeTime = jsonEventBody.optString("change-time", null);
            mOwnerId = jsonEventBody.optString("owner-id", null);
            mOrigOwnerId = jsonEventBody.optString("orig-owner-id", null);

            // Permission is optional; when present it is parsed fully, including its own optional
            // "data" object.
            jsonObject = jsonEventBody.optJSONObject("permission");
            if (jsonObject != null) {
                mPermission = new Permission(jsonObject);
            }
        }
    }

    /**
     * permission
     */
    public static class Permission {
        public String  mGrantor       = null;
        public String  mGrantorUid    = null;
        public String  mGrantorMsisdn = null;
        public String  mGrantee       = null;
        public String  mGranteeUid    = null;
        public String  mGranteeMsisdn = null;
        public String  mAccount       = null;
        public String  mChangeType    = null;
        public Data    mData          = null;

        /**
         * Reads grantor and grantee identities, account and change type as strings, each null when
         * absent.
         */
        public Permission(JSONObject jsonPermission) throws Exception {
            if (jsonPermission == null) {
                throw new Exception("Empty JSON object");
            }

            JSONObject jsonObject = null;

            mGrantor = jsonPermission.optString("grantor", null);
            mGrantorUid = jsonPermission.optString("grantor-uid", null);
            mGrantorMsisdn = jsonPermission.optString("grantor-msisdn", null);
            mGrantee = jsonPermission.optString("grantee", null);
            mGranteeUid = jsonPermission.optString("grantee-uid", null);
            mGranteeMsisdn = jsonPermission.optString("grantee-msisdn", null);
            mAccount = jsonPermission.optString("account", null);
            mChangeType = jsonPermission.optString("change-type", null);

            // Only an object under "data" is parsed; any other value type leaves mData null.
            jsonObject = jsonPermission.optJSONObject("data");
            if (jsonObject != null) {
                mData = new Data(jsonObject);
            }
        }
    }

    /**
     * data
     */
    public static class Data {
        public String mService   = null;
        public String mStatus    = null;
        public String mPrivilege = null;
        public String mStartDate = null;
        public String mEndDate   = null;

        /**
         * Keeps all five values, including "start-date" and "end-date", as raw strings with no
         * date parsing.
         */
        public Data(JSONObject jsonData) throws Exception {
            if (jsonData == null) {
                throw new Exception("Empty JSON object");
            }

            mService = jsonData.optString("service", null);
            mStatus = jsonData.optString("status", null);
            mPrivilege = jsonData.optString("privilege", null);
            mStartDate = jsonData.optString("start-date", null);
            mEndDate = jsonData.optString("end-date", null);
        }
    }

    /**
     * Message
     */
    public static class Message {
        public String  mId               = null;
        public String  mClientCorrelator = null;
        public String  mStore            = null;
        public String  mObjectURL        = null;
        public String  mObjectIconURL    = null;
        public String  mThreadId         = null;
        public String  mSubject          = null;
        public String  mMessageTime      = null;
        public String  mDirection        = null;
        public String  mStatus           = null;
        public String  mSender           = null;
        public String  mRecipients       = null;
        public String  mFailedRcptList   = null;
        public String  mCallDuration     = null;
        public String  mCallTimeStamp    = null;
        public String  mParticipatingDevice = null;
        public String  mCallStatus       = null;
        public String  mCallType         = null;
        public String  mImdnMessageId    = null;
        public String  mEmailAddress     = null;
        public String  mPin              = null;
        public String  mDocResourceURL   = null;
        public String  mGroupTextContent = null;
        public String  mFolderURL        = null;
        public String  mFolderSyncPath   = null;
        public Content mContent          = null;

        /**
         * Reads identity and metadata strings from the message object; string fields come from
         * optString with a null fallback, so absent keys give null.
         */
        public Message(JSONObject jsonNmsObject) throws Exception {
            if (jsonNmsObject == null) {
                throw new Exception("Empty JSON object");
            }

            JSONArray recipientsArray = null;
            JSONArray contentArray = null;
            JSONObject jsonObject = null;

            mId = jsonNmsObject.optString("id", null);
            mStore = jsonNmsObject.optString("store", null);
            mMessageTime = jsonNmsObject.optString("message-time", null);
            mStatus = jsonNmsObject.optString("status", null);
            mSender = jsonNmsObject.optString("sender", null);

            // Recipients
            recipientsArray = jsonNmsObject.optJSONArray("recipients");
            // Flattens the recipients array into one comma-joined string of "uri" values, e.g.
            // [{"uri":"a"},{"uri":"b"}] gives "a,b". If the first element is not an object,
            // mRecipients stays null and later elements are ignored.
            if (recipientsArray != null) {
                jsonObject = recipientsArray.optJSONObject(0);
                if (jsonObject != null) {
                    mRecipients = jsonObject.optString("uri", null);
                    // Starts at 1 because element 0 has already seeded the string; later elements
                    // that are not objects are skipped without adding a comma.
                    for (int i = 1; i < recipientsArray.length(); i++) {
                        jsonObject = recipientsArray.optJSONObject(i);
                        if (jsonObject != null) {
                            mRecipients = mRecipients + "," + jsonObject.optString("uri", null);
                        }
                    }
                    Logger.V("mRecipients =%s", mRecipients);
                }
            }

            mDirection = jsonNmsObject.optString("direction", null);
            mClientCorrelator = jsonNmsObject.optString("client-correlator", null);
            mObjectURL = jsonNmsObject.optString("objectURL", null);
            mObjectIconURL = jsonNmsObject.optString("objectIconURL", null);
            mThreadId = jsonNmsObject.optString("thread-id", null);
            mSubject = jsonNmsObject.optString("subject", null);
            mFailedRcptList = jsonNmsObject.optString("failed-rcpt-list", null);
            mCallDuration = jsonNmsObject.optString("call-duration", null);
            mCallTimeStamp = jsonNmsObject.optString("call-timestamp", null);
            mParticipatingDevice = jsonNmsObject.optString("participating-device", null);
            // Reads the same "status" key as mStatus above, so the two fields carry the same
            // value.
            mCallStatus = jsonNmsObject.optString("status", null);
            mCallType = jsonNmsObject.optString("call-type", null);
            mImdnMessageId = jsonNmsObject.optString("imdn-message-id", null);
            mEmailAddress = jsonNmsObject.optString("emailAddress", null);
            mPin = jsonNmsObject.optString("pin", null);
            mDocResourceURL = jsonNmsObject.optString("docResourceURL", null);
            mGroupTextContent = jsonNmsObject.optString("groupTextContent", null);
            mFolderURL = jsonNmsObject.optString("folderURL", null);
            mFolderSyncPath = jsonNmsObject.optString("folderSyncPath", null);

            // Only element 0 of the content array is parsed. When optJSONObject(0) returns null,
            // Content throws, so this Message and every enclosing object fail to construct.
            contentArray = jsonNmsObject.optJSONArray("content");
            if (contentArray != null) {
                JSONObject dbgObj = contentArray.optJSONObject(0);
                Logger.V("mContent = %s", dbgObj);
                mContent = new Content(dbgObj); // save first entry only
            }
        }
    }

    /**
     * Content
     */
    public static class Content {
        public String     mContentId                  = null;
        public String     mContentType                = null;
        public String     mContentSize                = null;
        public String     mContentDuration            = null;
        public String     mContent                    = null;
        public String     mContentTransferEncoding    = null;
        public String     mCharset                    = null;
        public RcsData    mRcsData                    = null;

        /**
         * Keeps size and duration as strings rather than numbers; every key is optional.
         */
        public Content(JSONObject jsonNmsObjectMessageContent)
                throws Exception {
            if (jsonNmsObjectMessageContent == null) {
                throw new Exception("Empty JSON object");
            }

            JSONObject jsonObject = null;

            mContentId = jsonNmsObjectMessageContent.optString("content-id", null);
            mContentType = jsonNmsObjectMessageContent.optString("content-type", null);
            mContentSize = jsonNmsObjectMessageContent.optString("content-size", null);
            mContentDuration = jsonNmsObjectMessageContent.optString("content-duration",
                    null);
            mContent = jsonNmsObjectMessageContent.optString("content", null);
            mContentTransferEncoding = jsonNmsObjectMessageContent.optString(
                    "content-transfer-encoding", null);
            mCharset = jsonNmsObjectMessageContent.optString("charset", null);

            // Nested RCS metadata is parsed only when "rcs-data" is an object; otherwise mRcsData
            // stays null.
            jsonObject = jsonNmsObjectMessageContent.optJSONObject("rcs-data");
            if (jsonObject != null) {
                mRcsData = new RcsData(jsonObject);
            }
        }
    }

    /**
     * RcsData
     */
    public static class RcsData {
        public String mSipCallId        = null;
        public String mFeatureTag       = null;
        public String mPAssertedService = null;
        public String mContributionId   = null;
        public String mConversationId   = null;

        /**
         * Reads five SIP and RCS identifiers as strings, each null when its key is absent.
         */
        public RcsData(JSONObject jsonRcsData) throws Exception {
            if (jsonRcsData == null) {
                throw new Exception("Empty JSON object");
            }

            mSipCallId = jsonRcsData.optString("sip-call-id", null);
            mFeatureTag = jsonRcsData.optString("feature-tag", null);
            mPAssertedService = jsonRcsData.optString("p-asserted-service", null);
            mContributionId = jsonRcsData.optString("contribution-id", null);
            mConversationId = jsonRcsData.optString("conversation-id", null);
        }
    }

    /**
     * Recipients.
     */
    public static class Recipients {
        /** Name. */
        public String mName = null;
        /** Uri. */
        public String mUri = null;

        /**
         * Constructor.
         * @param jsonRecipients JSON Recipients
         * @throws Exception Empty Json
         */
        public Recipients(JSONObject jsonRecipients) throws Exception {
            // Holds one recipient's name and URI; both are null when the keys are missing.
            if (jsonRecipients == null) {
                throw new Exception("Empty JSON object");
            }

            this.mName = jsonRecipients.optString("name", null);
            this.mUri = jsonRecipients.optString("uri", null);
        }
    }

    /**
     * Constructor.
     * @param pushNotification JSON notification
     * @throws Exception Empty Json
     */
    public PushNotification(JSONObject pushNotification) throws Exception {
        // Fields are filled in order, but any exception from a nested constructor leaves no usable
        // object, so partial results are never seen by callers.
        if (pushNotification == null) {
            throw new Exception("Empty JSON object");
        }

        JSONArray recipientsArray = null;
        JSONObject jsonObject = null;

        this.mXTransactionId = pushNotification.optString("x-transaction-id",
                null);
        this.mServiceName = pushNotification.optString("serviceName", null);
        this.mTtl = pushNotification.optInt("TTL", 0);
        // Same flattening as in Message: the first element must be an object to start the string,
        // e.g. [{"uri":"x"},{"uri":"y"}] gives "x,y"; otherwise mRecipients stays null.
        recipientsArray = pushNotification.optJSONArray("recipients");
        if (recipientsArray != null) {
            jsonObject = recipientsArray.optJSONObject(0);
            if (jsonObject != null) {
                this.mRecipients = jsonObject.optString("uri", null);
                for (int i = 1; i < recipientsArray.length(); i++) {
                    jsonObject = recipientsArray.optJSONObject(i);
                    if (jsonObject != null) {
                        this.mRecipients = this.mRecipients + ","
                                + jsonObject.optString("uri", null);
                    }
                }
            }
        }
        this.mChannel = pushNotification.optString("channel", null);
        this.mPnsType = pushNotification.optString("pns-type", null);
        this.mPnsSubtype = pushNotification.optString("pns-subtype", null);
        this.mPnsTime = pushNotification.optString("pnsTime", null);
        this.mForkToSender = pushNotification.optBoolean("forkToSender", false);

        // "message" and "nmsEventList" are independent; either, both or neither may be present.
        jsonObject = pushNotification.optJSONObject("message");
        if (jsonObject != null) {
            this.mNotiMessage = new NotiMessage(jsonObject);
        }

        /* Parse NmsEventList */
        jsonObject = pushNotification.optJSONObject("nmsEventList");
        if (jsonObject != null) {
            this.mNmsEventList = new NmsEventList(jsonObject);
        }
    }

    /**
     * Get flags.
     * @param jsonFlagsObj JSON Flag object
     * @return String list that stands for flags
     */
    private static ArrayList<String> getFlags(JSONObject jsonFlagsObj) {
        // Exceptions inside this block, including the deliberate one below, are caught and logged,
        // so callers always get a list, never an exception.
        try {
            ArrayList<String> flags = new ArrayList<String>();
            JSONArray jsonArray = null;

            if (jsonFlagsObj != null) {
                jsonArray = jsonFlagsObj.optJSONArray("flag");
            }

            // This throw serves only to jump to the catch, which logs the message and falls
            // through to return a new empty list.
            if (jsonArray == null) {
                throw new Exception("Empty JSON array");
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                // Copies the "flag" array in order, e.g. {"flag":["a","b"]} gives [a, b]; an entry
                // for which optString has no value becomes "UNKNOWN".
                flags.add(jsonArray.optString(i, "UNKNOWN"));
            }

            return flags;
        } catch (Exception e) {
            Logger.E(e.getMessage());
        }

        return new ArrayList<String>();
    }
}
