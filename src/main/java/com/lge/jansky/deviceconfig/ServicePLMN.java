/*
 * Stores the ServicePLMN section. Its own parms go to the ServicePLMN table; the parms inside
 * <mcc id="M"><plmn id="P"><X> ... </X></plmn></mcc> go to the table PLMNX, keyed for the
 * provider as "mcc@id=M/plmn@id=P/name", which it stores as mcc M, plmn P and the name.
 */
package com.lge.jansky.deviceconfig;

import android.content.Context;

import com.lge.jansky.deviceconfig.internal.DcDBInfo;
import com.lge.jansky.deviceconfig.internal.DcParser;
import com.lge.jansky.deviceconfig.internal.DcParserState;

public class ServicePLMN {
    public static class MyParser extends DcParser {
        private String mMcc;
        private String mPlmn;
        private String mTable;

        public MyParser(Context context) {
            super(context, "ServicePLMN");
        }

        @Override
        public String getAttrNameForTag(String tag) {
            return ("mcc".equals(tag) || "plmn".equals(tag)) ? "id" : super.getAttrNameForTag(tag);
        }

        @Override
        public void onStartTag(DcParserState state) {
            super.onStartTag(state);
            if ("mcc".equals(state.getOriginalTag())) {
                mMcc = state.getTag();
            } else if ("plmn".equals(state.getOriginalTag())) {
                mPlmn = state.getTag();
            } else if (mPlmn != null && mTable == null && state.getOriginalTag() == null) {
                mTable = state.getTag();
            }
        }

        /** At an end tag the state holds the element's tag, or its id for mcc and plmn. */
        @Override
        public void onEndTag(DcParserState state) {
            if (state.getTag().equals(mTable)) {
                mTable = null;
            } else if (state.getTag().equals(mPlmn)) {
                mPlmn = null;
            } else if (state.getTag().equals(mMcc)) {
                mMcc = null;
            }
        }

        @Override
        protected void onValue(String name, String value) {
            if (mTable == null) {
                super.onValue(name, value);
            } else {
                put(DcDBInfo.getTableUri("PLMN" + mTable), "mcc@id=" + mMcc + "/plmn@id=" + mPlmn + "/" + name, value);
            }
        }
    }
}
