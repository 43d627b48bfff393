/*
 * Builds the JSON body for deleting several stored objects at once. Each input URL becomes one
 * {"resourceURL": url} object in bulkDelete.objects.objectReference, in list order. An empty list
 * gives an empty objectReference array, and a null list throws NullPointerException from the loop.
 */
package com.lge.lib.nms.msg;

import com.lge.lib.http.client.net.response.JSONArray;
import com.lge.lib.http.client.net.response.JSONObject;
import com.lge.lib.util.log.Logger;

import java.util.ArrayList;

import org.json.JSONException;

public class BulkDelete {

    public JSONObject format(ArrayList<String> resourceUrls) throws JSONException {
        int index = 0;

        try {
            JSONArray jasonResourceArray = new JSONArray();

            for (String resourceUrl : resourceUrls) {
                JSONObject jasonResourceUrl = new JSONObject();
                jasonResourceUrl.put("resourceURL", resourceUrl);
                jasonResourceArray.put(index, jasonResourceUrl);
                index++;
            }

            JSONObject jsonObjectOuter = new JSONObject();
            jsonObjectOuter.put("objectReference", jasonResourceArray);

            JSONObject jsonObjects = new JSONObject();
            jsonObjects.put("objects", jsonObjectOuter);

            JSONObject jsonbulkDelete = new JSONObject();
            jsonbulkDelete.put("bulkDelete", jsonObjects);

            return jsonbulkDelete;
        } catch (JSONException e) {
            Logger.E(e);
            // A JSONException from any put is logged and turned into null, so callers must check
            // for null before sending.
            return null;
        }
    }
}
