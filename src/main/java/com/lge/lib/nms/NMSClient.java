/*
 * Wraps the REST calls a messaging client makes to a network message store: paged searches of one
 * folder, fetching a single object, single and bulk deletes, flag updates, and payload downloads
 * that are written to files. Every request builds a fresh HttpConnection that carries the instance
 * token as an "SIT" Authorization header, and keeps it in mConnection so that finally blocks and
 * cancel() can drop it. A failed status goes through errorHandling. Code 14 repeats the request
 * once, code 13 starts SIT re-authentication, and any other failure reaches the listener's
 * onError. Set the base URL, token and folder ids before issuing requests.
 */
package com.lge.lib.nms;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.lge.jansky.IntentUtil;
import com.lge.jansky.msgsync.iface.MsgFlag;
import com.lge.lib.http.client.net.HttpConnection;
import com.lge.lib.http.client.net.HttpConnectionFactory;
import com.lge.lib.http.client.net.HttpResponse;
import com.lge.lib.http.client.net.response.JSONObject;
import com.lge.lib.http.client.net.response.MultipartObject;
import com.lge.lib.http.client.unit.HttpHeader;
import com.lge.lib.http.client.unit.HttpMethod;
import com.lge.lib.nms.msg.BulkDelete;
import com.lge.lib.nms.msg.FileInfo;
import com.lge.lib.nms.msg.MsgObject;
import com.lge.lib.nms.msg.MsgObjectList;
import com.lge.lib.nms.msg.SearchSelection;
import com.lge.lib.util.FileUtil;
import com.lge.lib.util.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

public class NMSClient {

    /**
     * Default timeout of 30,000 (1000 * 30), set by both constructors and copied onto every new
     * connection.
     */
    private static final int TIME_OUT = 1000 * 30;

    private int mTimeOut = 0;
    private String mBaseUrl = null;
    /**
     * Sent as "SIT " plus this value on every connection, so a null token is sent as the literal
     * text "SIT null".
     */
    private String mInstanceToken = null;
    /**
     * Connection of the request in progress; each request replaces it, and the finally blocks and
     * cancel() disconnect it and set it back to null.
     */
    private HttpConnection mConnection = null;
    /**
     * When non-null, bulkDelete, delete and upload log this text instead of the real response
     * body; nothing else reads it.
     */
    private String mTestResponseString = null;

    /**
     * Folder ids appended to the search scope path, chosen by msgType 1 (call history), 2 (Rsc), 4
     * (VVM inbox) and 8 (VVM greeting).
     */
    private String mCallHistoryFolderId = null;
    private String mRscFolderId = null;
    private String mVvmGreetingFolderId = null;
    private String mVvmInboxFolderId = null;

    /**
     * Used only by reAuthenticate to start the SIT-expired service; only the Context constructor
     * sets it.
     */
    private Context mContext = null;

    /**
     * Leaves mBaseUrl null, so call setBaseUrl before search or bulkDelete; a null base makes the
     * StringBuffer constructor throw, and the catch reports that as an error.
     */
    public NMSClient(Context context) {
        mContext = context;
        mTimeOut = TIME_OUT;
    }

    /**
     * No Context is kept here, so mContext stays null for instances built this way.
     */
    public NMSClient(String baseUrl) {
        mTimeOut = TIME_OUT;
        mBaseUrl = baseUrl;
    }

    /**
     * Affects only connections created after the call, because newHTTPConnection copies the value
     * when it builds each connection.
     */
    public void setTimeout(int timeout) {
        mTimeOut = timeout;
    }

    public void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public void setInstanceToken(String instanceToken) {
        mInstanceToken = instanceToken;
    }

    public void setCallHistoryFolderId(String callHistory) {
        mCallHistoryFolderId = callHistory;
    }

    public void setRscFolderId(String rscFolderId) {
        mRscFolderId = rscFolderId;
    }

    public void setVvmGreetingFolderId(String vvmGreeting) {
        mVvmGreetingFolderId = vvmGreeting;
    }

    public void setVvmInboxFolderId(String vvmInbox) {
        mVvmInboxFolderId = vvmInbox;
    }

    /**
     * Fetches every page of a folder search by feeding each page's cursor into the next request
     * body until the inner search returns null. A failure, a re-authentication or an exception
     * also returns null, so the loop stops at that point. With three pages, loop 0 sends a null
     * cursor and gets "c1", loop 1 sends "c1" and gets "c2", and loop 2 gets null. The listener
     * then sees three onSearchCompleted calls, and only the last one has hasMore false.
     */
    public void search(long lineId, String msisdn, long disappearingTime, int limit,
            int msgType,
            NMSClientListener.OnSearchCompletedListener listener) throws NMSException {
        String cursor = null;
        Logger.V("search");

        try {
            int loop = 0;
            // Rejects a null msisdn or a zero limit with code 5; a null listener here throws, and
            // the catch below turns that into an NMSException.
            if (null == msisdn || limit == 0) {
                listener.onError(NMSException.ERROR_INVALID_REQUEST,
                        NMSException.toString(NMSException.ERROR_INVALID_REQUEST));
                return;
            }

            // The search URL is the same for every page; only the JSON body with its cursor
            // changes between iterations.
            StringBuffer searchUrl = new StringBuffer(mBaseUrl);
            // The msisdn follows a percent-encoded "tel:+" prefix, so the caller passes the number
            // without a leading plus.
            searchUrl.append("/tel%3a%2b" + msisdn);
            searchUrl.append("/objects/operations/search");

            SearchSelection selection = new SearchSelection();
            do {
                StringBuffer searchScope = new StringBuffer("oemclient/nms/v1/ums");
                searchScope.append("/tel%3a%2b" + msisdn);

                searchScope.append("/folders/");

                // folder of the requested message type
                switch (msgType) {
                    // A msgType outside 1, 2, 4 and 8 appends nothing, so the scope ends in
                    // "/folders/" with no folder id.
                    case 1:
                        searchScope.append(mCallHistoryFolderId);
                        break;

                    case 2:
                        searchScope.append(mRscFolderId);
                        break;

                    case 4:
                        searchScope.append(mVvmInboxFolderId);
                        break;

                    case 8:
                        searchScope.append(mVvmGreetingFolderId);
                        break;
                }

                // The body carries the folder scope, the disappearingTime, the current cursor
                // (null on the first page) and the page limit.
                JSONObject json = selection.format(searchScope.toString(), disappearingTime, cursor,
                        limit);

                // loop++ passes the current page index and then advances it; the inner method uses
                // the index only in its log line.
                cursor = search(lineId, msgType, loop++, searchUrl.toString(), json, listener);
            } while (cursor != null);

        } catch (Exception e) {
            Logger.E(e);

            // Every public method routes errors the same way: with no listener the exception is
            // rethrown as an NMSException, otherwise onError gets the mapped code and its text.
            if (listener == null)
                throw NMSException.toNMSException(e);
            else
                listener.onError(NMSException.toErrorCode(e),
                        NMSException.toString(NMSException.toErrorCode(e)));
        }
    }

    /**
     * Runs one search page and returns the cursor for the next page, or null when there is none or
     * when the request failed or threw. On success the listener receives the raw body, the parsed
     * objects, and whether a cursor for a further page exists.
     */
    public String search(long lineId, int msgType, int loop, String searchUrl,
            JSONObject jsonObj,
            NMSClientListener.OnSearchCompletedListener l) throws NMSException {
        try {
            // call REST API for search
            mConnection = newHTTPConnection();
            mConnection.addContent(jsonObj);
            HttpResponse res = mConnection.request(HttpMethod.POST,
                    searchUrl);
            boolean suc = res.isSuccessful();
            int statusCode = res.getStatusCode();
            int errCode = 0;

            // errCode is assigned only when the first request failed, so it stays 0 on success. A
            // code of 14 repeats the same POST on the same connection once, and the retry's status
            // is mapped again.
            if (!suc && ((errCode = errorHandling(statusCode, HttpMethod.POST))
                    == NMSException.RESPONSE_RETRY_ONCE)) {
                res = mConnection.request(HttpMethod.POST, searchUrl);
                suc = res.isSuccessful();
                statusCode = res.getStatusCode();
                errCode = errorHandling(statusCode, HttpMethod.DELETE);
            }

            // Code 13 hands off to reAuthenticate. Any other failure gives onError the raw HTTP
            // status, not an internal code.
            if (!suc && (errCode == NMSException.RESPONSE_RE_AUTHENICATE)) {
                reAuthenticate(lineId, l);
                return null;
            } else if (!suc && l != null) {
                l.onError(statusCode, null);
                return null;
            }

            String contentString = res.getContentString();
            Logger.E("[%s] --------------------\n%s", loop, contentString);
            MsgObjectList msgList = null;
            // A null or empty body gives an empty MsgObjectList instead of a parse of empty text.
            if (contentString == null || contentString.length() == 0) {
                msgList = new MsgObjectList();
            } else {
                msgList = new MsgObjectList(contentString);
            }

            if (l != null)
                l.onSearchCompleted(msgType, contentString, msgList.getObjects(),
                    (msgList.getCursor() != null));
            return msgList.getCursor();

        } catch (Exception e) {
            Logger.E(e);
            if (l == null)
                throw NMSException.toNMSException(e);
            else
                l.onError(NMSException.toErrorCode(e),
                        NMSException.toString(NMSException.toErrorCode(e)));
        } finally {
            if (mConnection != null) {
                mConnection.disconnect();
                mConnection = null;
            }
        }
        return null;
    }

    /**
     * Fetches one stored object: resourceUrl is used directly as the GET URL, and the
     * "object" member of the response is wrapped in a MsgObject for onObjectRquestCompleted.
     */
    public void objectRquest(long lineId, int msgType, String resourceUrl,
            NMSClientListener.OnSearchCompletedListener l) throws NMSException {
        try {
            mConnection = newHTTPConnection();
            HttpResponse res = mConnection.request(HttpMethod.GET, resourceUrl);
            boolean suc = res.isSuccessful();
            int statusCode = res.getStatusCode();
            int errCode = 0;

            if (!suc && ((errCode = errorHandling(statusCode, HttpMethod.GET))
                    == NMSException.RESPONSE_RETRY_ONCE)) {
                res = mConnection.request(HttpMethod.GET, resourceUrl);
                suc = res.isSuccessful();
                statusCode = res.getStatusCode();
                errCode = errorHandling(statusCode, HttpMethod.DELETE);
            }

            if (!suc && (errCode == NMSException.RESPONSE_RE_AUTHENICATE)) {
                reAuthenticate(lineId, l);
                return;
            } else if (!suc && l != null) {
                l.onError(statusCode, null);
                return;
            }

            String contentString = res.getContentString();
            Logger.E("--------------------\n%s", contentString);
            // Removes every literal ",}" before parsing, so {"a":1,} becomes {"a":1}; a comma
            // followed by whitespace before the brace is left unchanged.
            contentString = contentString.replace(",}", "}");
            JSONObject contentJson = new JSONObject(contentString);
            contentJson = contentJson.optJSONObject("object");
            MsgObject obj = new MsgObject(contentJson);
            if (l != null) {
                l.onObjectRquestCompleted(lineId, obj);
            }
        } catch (Exception e) {
            Logger.E(e);
            if (l == null)
                throw NMSException.toNMSException(e);
            else
                l.onError(NMSException.toErrorCode(e),
                        NMSException.toString(NMSException.toErrorCode(e)));
        } finally {
            // Runs on every exit path, including the early returns, so the connection never
            // outlives this call.
            if (mConnection != null) {
                mConnection.disconnect();
                mConnection = null;
            }
        }
    }

    /**
     * Deletes several objects with one DELETE that carries a JSON body built by BulkDelete from
     * the given list. On success the same list goes back through onDeleteCompleted. The null
     * checks call the listener directly, so a null listener here ends in an exception from the
     * catch.
     */
    public void bulkDelete(long lineId, int msgType, String msisdn, ArrayList<String> resourceUrls,
            NMSClientListener.OnSearchCompletedListener l) throws NMSException {
        try {
            if (msisdn == null || resourceUrls == null) {
                l.onError(NMSException.ERROR_INVALID_REQUEST,
                        NMSException.toString(NMSException.ERROR_INVALID_REQUEST));
                return;
            }

            StringBuffer bulkDeleteUrl = new StringBuffer(mBaseUrl);
            bulkDeleteUrl.append("/tel%3a%2b" + msisdn);
            bulkDeleteUrl.append("/objects/operations/bulkDelete");

            BulkDelete selection = new BulkDelete();
            JSONObject body = selection.format(resourceUrls);

            mConnection = newHTTPConnection();
            mConnection.addContent(body);
            HttpResponse res = mConnection.request(HttpMethod.DELETE,
                    bulkDeleteUrl.toString());
            boolean suc = res.isSuccessful();
            // The response body is read only so that it can be logged; the outcome depends on the
            // status alone.
            String contentString = mTestResponseString != null ? mTestResponseString : res
                    .getContentString();
            Logger.E("[delete] --------------------\n%s", contentString);
            int statusCode = res.getStatusCode();
            int errCode = 0;

            if (!suc && ((errCode = errorHandling(statusCode, HttpMethod.DELETE))
                    == NMSException.RESPONSE_RETRY_ONCE)) {
                res = mConnection.request(HttpMethod.DELETE, bulkDeleteUrl.toString());
                suc = res.isSuccessful();
                statusCode = res.getStatusCode();
                errCode = errorHandling(statusCode, HttpMethod.DELETE);
            }

            if (!suc && (errCode == NMSException.RESPONSE_RE_AUTHENICATE)) {
                reAuthenticate(lineId, l);
                return;
            } else if (!suc && l != null) {
                l.onError(statusCode, null);
                return;
            }

            // When a listener is present, every failure has already returned, so onDeleteCompleted
            // always receives true here.
            if (l != null)
                l.onDeleteCompleted(suc, msgType, resourceUrls);

        } catch (Exception e) {
            Logger.E(e);

            if (l == null)
                throw NMSException.toNMSException(e);
            else
                l.onError(NMSException.toErrorCode(e),
                        NMSException.toString(NMSException.toErrorCode(e)));
        } finally {
            if (mConnection != null) {
                mConnection.disconnect();
                mConnection = null;
            }
        }
    }

    /**
     * Deletes one object whose URL is passed as resourceUrl. On success the URL is wrapped in a
     * one-element list, so the listener receives the same shape as from bulkDelete.
     */
    public void delete(long lineId, int msgType, String resourceUrl,
            NMSClientListener.OnSearchCompletedListener l) throws NMSException {

        try {
            if (resourceUrl == null) {
                l.onError(NMSException.ERROR_INVALID_REQUEST,
                        NMSException.toString(NMSException.ERROR_INVALID_REQUEST));
                return;
            }

            mConnection = newHTTPConnection();
            HttpResponse res = mConnection.request(HttpMethod.DELETE, resourceUrl);
            boolean suc = res.isSuccessful();
            String contentString = mTestResponseString != null ? mTestResponseString : res
                    .getContentString();
            Logger.E("[delete] --------------------\n%s", contentString);
            int statusCode = res.getStatusCode();
            int errCode = 0;
            if (!suc && ((errCode = errorHandling(statusCode, HttpMethod.DELETE))
                    == NMSException.RESPONSE_RETRY_ONCE)) {
                res = mConnection.request(HttpMethod.DELETE, resourceUrl);
                suc = res.isSuccessful();
                statusCode = res.getStatusCode();
                errCode = errorHandling(statusCode, HttpMethod.DELETE);
            }

            if (!suc && (errCode == NMSException.RESPONSE_RE_AUTHENICATE)) {
                reAuthenticate(lineId, l);
                return;
            } else if (!suc && l != null) {
                l.onError(statusCode, null);
                return;
            }

            if (l != null) {

                ArrayList<String> bulkDocuments = new ArrayList<String>();
                bulkDocuments.add(resourceUrl);
                l.onDeleteCompleted(suc, msgType, bulkDocuments);
            }

        } catch (Exception e) {
            Logger.E(e);

            if (l == null)
                throw NMSException.toNMSException(e);
            else
                l.onError(NMSException.toErrorCode(e),
                        NMSException.toString(NMSException.toErrorCode(e)));
        } finally {
            if (mConnection != null) {
                mConnection.disconnect();
                mConnection = null;
            }
        }
    }

    /**
     * Updates message flags with a body-less PUT to href + "/" + the value MsgFlag gives for
     * updateFlags. onUploadCompleted receives the original href and flags, not the extended URL.
     */
    public void upload(long lineId, int msgType, String href, int updateFlags,
            NMSClientListener.OnSearchCompletedListener l) throws NMSException {

        try {
            if (href == null) {
                l.onError(NMSException.ERROR_INVALID_REQUEST,
                        NMSException.toString(NMSException.ERROR_INVALID_REQUEST));
                return;
            }
            StringBuffer upload = new StringBuffer(href);

            String flag = MsgFlag.getMsgFlagValue(updateFlags);
            upload.append("/");
            upload.append(flag);

            Logger.E("[upload] flags--------------------%s", flag);

            mConnection = newHTTPConnection();
            HttpResponse res = mConnection.request(HttpMethod.PUT, upload.toString());
            boolean suc = res.isSuccessful();
            int statusCode = res.getStatusCode();
            int errCode = 0;

            if (!suc && ((errCode = errorHandling(statusCode, HttpMethod.PUT))
                    == NMSException.RESPONSE_RETRY_ONCE)) {
                res = mConnection.request(HttpMethod.PUT, upload.toString());
                suc = res.isSuccessful();
                statusCode = res.getStatusCode();
                errCode = errorHandling(statusCode, HttpMethod.DELETE);
            }

            if (!suc && (errCode == NMSException.RESPONSE_RE_AUTHENICATE)) {
                reAuthenticate(lineId, l);
                return;
            } else if (!suc && l != null) {
                l.onError(statusCode, null);
                return;
            }
            String contentString = mTestResponseString != null ? mTestResponseString : res
                    .getContentString();
            Logger.E("[upload] --------------------\n%s", contentString);

            if (l != null)
                l.onUploadCompleted(suc, msgType, href, updateFlags);

        } catch (Exception e) {
            Logger.E(e);

            if (l == null)
                throw NMSException.toNMSException(e);
            else
                l.onError(NMSException.toErrorCode(e),
                        NMSException.toString(NMSException.toErrorCode(e)));
        } finally {
            if (mConnection != null) {
                mConnection.disconnect();
                mConnection = null;
            }
        }
    }

    /**
     * Downloads a message payload and reports it as a list of FileInfo entries. Binary parts are
     * written under a fixed temp directory, and text or HTML bodies are carried as payload
     * content. Every outcome reaches onPayLoadRequestCompleted. A failure sends a single entry
     * that holds only lineId and messageId, together with false.
     */
    public void payloadRequest(final long lineId, final String messageId, final String href,
            NMSClientListener.OnSearchCompletedListener l) throws NMSException {

        Logger.V("payloadRequest");

        String attachedPath = "/storage/emulated/0/LG_apps/Chat/.temp/";
        File dir = new File(attachedPath);
        // The directory is created before the listener check, so it exists even when a null
        // listener makes the method return at once.
        dir.mkdirs();
        if (l == null) {
            return;
        }
        ArrayList<FileInfo> payloadObjectSync = new ArrayList<FileInfo>();

        try {
            if (href == null) {
                l.onError(NMSException.ERROR_INVALID_REQUEST,
                        NMSException.toString(NMSException.ERROR_INVALID_REQUEST));
                return;
            }
            mConnection = newHTTPConnection();
            HttpResponse res = mConnection.request(HttpMethod.GET, href);
            boolean suc = res.isSuccessful();

            // errCode starts as the raw HTTP status and is replaced by a mapped code only when the
            // first request fails.
            int errCode = res.getStatusCode();
            if (!suc && ((errCode = errorHandling(res.getStatusCode(), HttpMethod.GET))
                    == NMSException.RESPONSE_RETRY_ONCE)) {
                res = mConnection.request(HttpMethod.GET, href);
                suc = res.isSuccessful();
                errCode = errorHandling(res.getStatusCode(), HttpMethod.DELETE);
            }

            // On a 401 the listener first gets onError(7) from reAuthenticate and then this
            // placeholder result with false.
            if (!suc) {
                if (errCode == NMSException.RESPONSE_RE_AUTHENICATE) {
                    reAuthenticate(lineId, l);
                }

                FileInfo obj = new FileInfo();
                obj.setLineId(lineId);
                obj.setMessageId(messageId);

                payloadObjectSync.add(obj);
                l.onPayLoadRequestCompleted(payloadObjectSync, false);
                return;
            }

            Logger.E("[payloadresponse] --------------------\n%s",
                    res.getHeader(HttpHeader.CONTENT_TYPE.toString()));

            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // Chooses the parse path from Content-Type: multipart bodies are split into files,
            // "message" types go through NMSParser, and anything else is saved as one file. A
            // missing header throws, and the catch reports that as a placeholder.
            if (res.getHeader(HttpHeader.CONTENT_TYPE.toString()).toLowerCase()
                    .contains("multipart".toLowerCase())) {
                Logger.D("[payloadresponse] Start multipart");
                MultipartObject multipartObject = res.getContentMultipart();
                Logger.D("[payloadresponse] multipartObject %s", multipartObject);
                // skipPreamble reports whether a first part follows; false skips the loop and
                // leaves the list empty.
                boolean nextPart = multipartObject.skipPreamble();
                Logger.D("[payloadresponse] nextPart %d", Boolean.compare(nextPart, false));

                byte[] fileBytes = null;
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                while (nextPart) {
                    Logger.D("[payloadresponse] nextPart loop");
                    String headers = multipartObject.readHeadersString();
                    Logger.D("[payloadresponse] headers %s", headers);

                    String contentType = null;
                    String contentDisposition = null;
                    String contentTransferEncoding = null;
                    String fileName = null;
                    // Each header line is split on ";". In each piece the first "=" becomes ":"
                    // and the first space is removed, and the result is split on ":". For example,
                    // ' filename="a.jpg"' becomes 'filename:"a.jpg"', so fileName keeps the
                    // quotes.
                    String[] headerLines = headers.split("\r\n");

                    for (String headerLine : headerLines) {
                        String[] fields = headerLine.split(";");
                        for (String field : fields) {
                            field = field.replaceFirst("=", ":").replaceFirst(" ", "");
                            String[] nameValue = field.split(":");
                            if (nameValue[0].equalsIgnoreCase("content-type")) {
                                contentType = nameValue[1];
                            } else if (nameValue[0].equalsIgnoreCase("content-Disposition")) {
                                contentDisposition = nameValue[1];
                            } else if (nameValue[0].equalsIgnoreCase("content-Transfer-Encoding")) {
                                contentTransferEncoding = nameValue[1];
                            } else if (nameValue[0].equalsIgnoreCase("filename")) {
                                fileName = nameValue[1];
                            }
                        }
                    }

                    Logger.E("[payloadresponse_multipart] ------ contentType = %s",
                            contentType);
                    Logger.E("[payloadresponse_multipart] ------ contentDisposition = %s",
                            contentDisposition);
                    Logger.E("[payloadresponse_multipart] ------ contentTransferEncoding = %s",
                            contentTransferEncoding);
                    Logger.E("[payloadresponse_multipart] ------ filename = %s", fileName);

                    // Empties the shared buffer and reads the current part's body into it.
                    body.reset();
                    multipartObject.readBodyData(body);

                    // Parts marked base64 are decoded into fileBytes before the write; any other
                    // part is written as it came.
                    if (contentTransferEncoding != null
                            && contentTransferEncoding.equalsIgnoreCase("base64")) {
                        fileBytes = Base64.decode(body.toByteArray(), Base64.DEFAULT);
                    } else {
                        fileBytes = body.toByteArray();
                    }
                    String filePath = attachedPath + fileName;
                    // openInDir refuses a path whose canonical form is outside the temp directory.
                    // Any write failure is only logged, and the FileInfo for the part is still
                    // added.
                    try (FileOutputStream fos = openInDir(dir, filePath)) {
                        fos.write(fileBytes);
                    } catch (Exception writeError) {
                        Logger.E(writeError);
                    }
                    // Moves past the closing boundary of this part; it returns false after the
                    // last part, which ends the loop.
                    nextPart = multipartObject.readBoundary();
                    FileInfo obj = new FileInfo();

                    obj.setLineId(lineId);
                    obj.setPayloadContent(null);
                    obj.setMessageId(messageId);
                    obj.setFileName(fileName);
                    obj.setFileContentType(contentType);
                    obj.setFilePath(filePath);
                    // The size is read back from disk after the write, so a failed write shows up
                    // in the reported size.
                    obj.setFileSize(FileUtil.size(filePath));
                    obj.setHashAlgorithm(obj.getHashAlgorithm());
                    obj.setHashValue(obj.getHashValue());

                    payloadObjectSync.add(obj);
                }
            } else {
                if (res.getHeader(HttpHeader.CONTENT_TYPE.toString()).toLowerCase()
                        .contains("Message".toLowerCase())) {
                    Logger.D("[payloadresponse] Message=%s", HttpHeader.CONTENT_TYPE.toString());
                    String contentString = res.getContentString();
                    // Carriage returns are removed first, so the Content-type splice below sees
                    // single "\n" line endings.
                    contentString = contentString.replace("\r", "");

                    // Replaces the two characters before the first Content-type with one newline.
                    // For "hdr\n\nContent-type: x" that gives "hdr\nContent-type: x". A match at
                    // index 0 or 1 makes substring throw, which ends in a placeholder result.
                    if (contentString.toLowerCase().contains("Content-type".toLowerCase())) {
                        int i = contentString.toLowerCase().indexOf("Content-type".toLowerCase());
                        contentString = contentString.substring(0, i - 2) + "\n"
                                + contentString.substring(i, contentString.length());
                    }
                    NMSParser nmsPaser = new NMSParser();
                    nmsPaser.parseMessage(contentString);
                    // The plain-text body, if any, becomes its own entry with payload content and
                    // no file fields.
                    if (nmsPaser.getTextBody() != null) {
                        FileInfo objPayLoad = new FileInfo();
                        objPayLoad.setLineId(lineId);
                        objPayLoad.setMessageId(messageId);
                        objPayLoad.setPayloadContent(nmsPaser.getTextBody());
                        payloadObjectSync.add(objPayLoad);
                        Logger.D("contains text/plain");
                    }
                    ArrayList<String> files = nmsPaser.getAttachedFiles();
                    ArrayList<String> contentsType = nmsPaser.getContentsType();
                    Logger.D("[payloadresponse] files size=%d, contentsType=%d", files.size(),
                            contentsType.size());
                    // Attachments are paired with content types by position, so contentsType must
                    // be at least as long as files; a shorter list throws and ends in a
                    // placeholder result.
                    if (files.size() > 0 && contentsType.size() > 0) {
                        int index = 0;
                        for (String file : files) {
                            Logger.D("[payloadresponse] file=%s", file);
                            FileInfo objPayLoad = new FileInfo();
                            objPayLoad.setLineId(lineId);
                            objPayLoad.setMessageId(messageId);
                            objPayLoad.setPayloadContent(null);
                            objPayLoad.setFileName(file);
                            objPayLoad.setFileContentType(contentsType.get(index));
                            // The path and size are taken from the temp directory under the
                            // parser's file name; nothing in this method writes those files.
                            objPayLoad.setFilePath(attachedPath + file);
                            objPayLoad.setFileSize(FileUtil.size(attachedPath + file));
                            objPayLoad.setHashAlgorithm(objPayLoad.getHashAlgorithm());
                            objPayLoad.setHashValue(objPayLoad.getHashValue());
                            payloadObjectSync.add(objPayLoad);

                            index++;
                        }
                    }
                    // HTML is reported only when there is no text body and no usable attachment
                    // pair.
                    if (nmsPaser.getTextBody() == null
                            && (files.size() == 0 || contentsType.size() == 0)
                            && nmsPaser.getHtmlBody() != null) {
                        Logger.D("contains text/Html");
                        FileInfo objPayLoad = new FileInfo();
                        objPayLoad.setLineId(lineId);
                        objPayLoad.setMessageId(messageId);
                        objPayLoad.setPayloadContent(nmsPaser.getHtmlBody());
                        payloadObjectSync.add(objPayLoad);
                    }
                } else {

                    // Parameters after ";" are dropped before the extension lookup. If MimeTypeMap
                    // knows no extension, the subtype is used instead, so "image/x-foo; a=b"
                    // yields "x-foo", and a type without "/" is used whole.
                    String contentType = res.getHeader(HttpHeader.CONTENT_TYPE.toString())
                            .split(";")[0];
                    String extension = mime.getExtensionFromMimeType(contentType);
                    // The body is kept as the bytes that came, so a binary body is written
                    // unchanged.
                    byte raw[] = IOUtils.toByteArray(res.getContentInputStream());
                    String responseString = new String(raw, "UTF-8");
                    byte stick[] = null;

                    Logger.D("[payloadresponse] responseString=%s", responseString);

                    Logger.D("[payloadresponse] extension=%s", extension);
                    if (TextUtils.isEmpty(extension)) {
                        String[] split = contentType.split("/");
                        extension = split.length > 1 ? split[1] : split[0];
                    }
                    if (extension != null) {
                        // Without a Content-Transfer-Encoding header getHeader gives "Unknown
                        // header", so such a body is written as it came.
                        if (res.getHeader("Content-Transfer-Encoding").contains("base64")) {
                            stick = Base64.decode(responseString, Base64.DEFAULT);
                        } else {
                            stick = raw;
                        }

                        // The file is named after the message, for example messageId "42" with
                        // extension "png" gives "42.png".
                        String fileName = messageId + "." + extension;
                        String filePath = attachedPath + fileName;
                        try (FileOutputStream fos = openInDir(dir, filePath)) {
                            fos.write(stick);
                        } catch (Exception writeError) {
                            Logger.E(writeError);
                        }

                        FileInfo obj = new FileInfo();
                        obj.setLineId(lineId);
                        obj.setPayloadContent(null);
                        obj.setMessageId(messageId);
                        obj.setFileName(fileName);
                        // The stored content type is the full header with its parameters, unlike
                        // the bare type used for the extension.
                        obj.setFileContentType(res.getHeader(HttpHeader.CONTENT_TYPE.toString()));
                        obj.setFilePath(filePath);
                        obj.setFileSize(FileUtil.size(filePath));
                        obj.setHashAlgorithm(obj.getHashAlgorithm());
                        obj.setHashValue(obj.getHashValue());

                        payloadObjectSync.add(obj);
                    }
                }
            }
            Logger.D("[payloadresponse] payloadObjectSync.size()=%d", payloadObjectSync.size());
            // suc is true at this point. An empty list, for example a multipart body with no
            // parts, is still reported as a failure through a placeholder entry.
            if (payloadObjectSync.size() > 0) {
                l.onPayLoadRequestCompleted(payloadObjectSync, suc);
            } else {
                FileInfo obj = new FileInfo();
                obj.setLineId(lineId);
                obj.setMessageId(messageId);

                payloadObjectSync.add(obj);
                l.onPayLoadRequestCompleted(payloadObjectSync, false);
            }
        } catch (Exception e) {
            // Any exception reports a placeholder with false; files already written during this
            // call stay on disk.
            Logger.E(e);

            FileInfo obj = new FileInfo();
            obj.setLineId(lineId);
            obj.setMessageId(messageId);

            payloadObjectSync.add(obj);
            l.onPayLoadRequestCompleted(payloadObjectSync, false);
        } finally {
            if (mConnection != null) {
                mConnection.disconnect();
                mConnection = null;
            }
        }
    }

    /**
     * Opens filePath only if its canonical path lies under dir. The base keeps a trailing
     * separator, so for a dir of "/d", "/d2/x" is rejected and "/d/../e/f", which resolves to
     * "/e/f", is rejected as well.
     */
    private static FileOutputStream openInDir(File dir, String filePath) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        File target = new File(filePath);
        if (!target.getCanonicalPath().startsWith(base)) {
            throw new IOException("Path outside of " + base + ": " + filePath);
        }
        return new FileOutputStream(target);
    }

    /**
     * Disconnects whatever request is in progress; the finally blocks check for null, so they do
     * not disconnect it a second time.
     */
    public void cancel() {
        if (mConnection != null) {
            mConnection.disconnect();
            mConnection = null;
        }
    }

    private HttpConnection newHTTPConnection() throws Exception {
        // Each connection gets its own client label from the nanosecond clock.
        String client = "NMS_" + System.nanoTime();
        HttpConnection connection = (new HttpConnectionFactory()).newConnection(client);
        connection.setTimeout(mTimeOut);
        connection.setHeader("Authorization", "SIT " + mInstanceToken);
        connection.setKeepAlive(true);
        return connection;
    }

    // maps an HTTP status to an internal error code; 13 triggers re-authentication,
    // 14 makes the caller retry the request once
    private int errorHandling(int errCode, HttpMethod method) {
        // 301–303 map to 10; 304, 305 and 380 to 11; 400, 403 and 405 to 12; 401 to 13. A 404 maps
        // to 12 for GET and 14 otherwise, and every other status maps to 14. For example, a 500
        // gives 14, so callers repeat the request once.
        switch (errCode) {
            case 301:
            case 302:
            case 303:
                return NMSException.RESPONSE_REDIRECT;
            case 304: // not modified
            case 305: // use proxy
            case 380:
                errCode = NMSException.RESPONSE_NO_ACTION;
                break;

            case 400: // bad request
                errCode = NMSException.RESPONSE_DISPLAY_ERROR;
                break;
            case 401: // unauthorized
                return NMSException.RESPONSE_RE_AUTHENICATE;
            case 403:
            case 405: // http methods (verb) is not used correctly
                return NMSException.RESPONSE_DISPLAY_ERROR;
            case 404: // not found resource
                if (method.equals(HttpMethod.GET)) {
                    return NMSException.RESPONSE_DISPLAY_ERROR;
                }
                errCode = NMSException.RESPONSE_RETRY_ONCE;
                break;

            default: // handle as a default fail
                errCode = NMSException.RESPONSE_RETRY_ONCE;
                break;
        }
        return errCode;
    }

    /**
     * Reached only after a mapped 401. It starts the SIT-expired service for this line when a
     * Context was given, and then reports code 7, so it needs a listener.
     */
    private void reAuthenticate(long lineId, NMSClientListener.OnSearchCompletedListener l) {

        // report the expired SIT so that re-authentication takes place
        if (mContext != null)
            mContext.startService(IntentUtil.getSitExpiredIntent(lineId));

        l.onError(NMSException.ERROR_TOKEN_EXPIRED,
                NMSException.toString(NMSException.ERROR_TOKEN_EXPIRED));

    }
}
