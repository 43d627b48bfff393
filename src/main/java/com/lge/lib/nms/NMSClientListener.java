/*
 * Declares the callbacks a caller implements to receive results of message upload, search, object
 * and payload requests, deletes and errors. All of them sit on the nested
 * OnSearchCompletedListener; the outer interface declares nothing itself.
 */
package com.lge.lib.nms;

import com.lge.lib.nms.msg.FileInfo;
import com.lge.lib.nms.msg.MsgObject;

import java.util.ArrayList;

public interface NMSClientListener {

    public interface OnSearchCompletedListener extends NMSClientListener {
        public void onUploadCompleted(boolean success, int errorCode, String description, int statusCode);

        public void onSearchCompleted(int errorCode, String currentToken, ArrayList<MsgObject> msgList, boolean hasNext);

        public void onObjectRquestCompleted(long requestId, MsgObject msgObj);

        public void onPayLoadRequestCompleted(ArrayList<FileInfo> fileList, boolean result);
        
        public void onDeleteCompleted(boolean success, int errorCode,
                ArrayList<String> deleteMSgList);

        public void onError(int errorCode, String errorMsg);

    }
}
