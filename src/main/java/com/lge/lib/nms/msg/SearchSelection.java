/*
 * Builds the JSON body of a paged search request: one "selectionCriteria" object with the paging
 * cursor and page size, a search scope of one resource URL, a date criterion of the form
 * minDate=<timestamp>, and a sort on date in ascending order. A JSONException raised while
 * building is logged and turns the result into null, so callers must check for null.
 */
package com.lge.lib.nms.msg;

import com.lge.lib.http.client.net.response.JSONArray;
import com.lge.lib.http.client.net.response.JSONObject;
import com.lge.lib.util.DateTimeUtil;
import com.lge.lib.util.log.Logger;

import java.util.Locale;

import org.json.JSONException;

public class SearchSelection {

    public JSONObject format(String resourceURL, long minDate,
            String fromCursor, int maxEntries) throws JSONException {
        JSONObject obj = null;

        try {
            // Setting up criterion
            JSONObject jsonCriterion1 = new JSONObject();
            jsonCriterion1.put("type", "Date");
            // The timestamp uses the pattern yyyy-MM-dd'T'HH:mm:ss'Z' in GMT with Locale.US, so
            // the literal Z matches the zone and the digits do not vary with the device locale.
            jsonCriterion1.put("value", "minDate="
                    + DateTimeUtil.toDateTime(minDate,
                            "yyyy-MM-dd'T'HH:mm:ss'Z'",
                            DateTimeUtil.TIMEZONE_GMT, Locale.US));

            JSONObject jsonCriterion2 = new JSONObject();
            jsonCriterion2.put("type", "Date");
            // This criterion carries an order instead of a value, so it goes under sortCriteria
            // rather than searchCriteria.
            jsonCriterion2.put("order", "Ascending");

            JSONArray jsonCriterionArray1 = new JSONArray();
            jsonCriterionArray1.put(jsonCriterion1);

            JSONArray jsonCriterionArray2 = new JSONArray();
            jsonCriterionArray2.put(jsonCriterion2);

            // Setting up searchCriteria
            JSONObject jsonSearchCriteria = new JSONObject();
            jsonSearchCriteria.put("criterion", jsonCriterionArray1);

            // Setting up sortCriteria
            JSONObject jsonSortCriteria = new JSONObject();
            jsonSortCriteria.put("criterion", jsonCriterionArray2);

            // Setting up searchScope
            JSONObject jsonSearchScope = new JSONObject();
            jsonSearchScope.put("resourceURL", resourceURL);

            // Setting up selectionCriteria
            JSONObject jsonSelectionCriteria = new JSONObject();
            jsonSelectionCriteria.put("fromCursor", fromCursor);
            jsonSelectionCriteria.put("maxEntries", maxEntries);
            jsonSelectionCriteria.put("searchScope", jsonSearchScope);
            jsonSelectionCriteria.put("searchCriteria", jsonSearchCriteria);
            jsonSelectionCriteria.put("sortCriteria", jsonSortCriteria);

            // Setting up content
            obj = new JSONObject();
            obj.put("selectionCriteria", jsonSelectionCriteria);
        } catch (JSONException e) {
            Logger.E(e);
            obj = null;
        }

        return obj;
    }
}
