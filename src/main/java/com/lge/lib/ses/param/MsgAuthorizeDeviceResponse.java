/*
 * Parsed reply to authorizeDevice. setValues copies vimsi, realm, eap-prefix, the certificate
 * chain and an optional nested cert-info-metadata object into public fields, and checkValues
 * accepts any result. The nested object becomes a CertInfoMetadata, whose toString output is
 * embedded in the outer toString.
 */
package com.lge.lib.ses.param;

import com.lge.lib.http.client.net.response.JSONObject;

public class MsgAuthorizeDeviceResponse extends AbstractMsgResponse {
	public String mVimsi = null;
	public String mRealm = null;
	public int mEapPrefix = 0;
	public CertInfoMetadata mCertInfoMetadata = null;
	public String mCertificateChain = null;

	public MsgAuthorizeDeviceResponse() {
		// nothing
	}

	@Override
	public boolean setValues(JSONObject jsObject) {
		if (jsObject == null) {
			return false;
		}

		mVimsi = jsObject.optString("vimsi", null);
		mRealm = jsObject.optString("realm", null);
		// A missing eap-prefix gives -1 rather than the field's initial 0.
		mEapPrefix = jsObject.optInt("eap-prefix", -1);
		// When optJSONObject yields null, toObject returns null, so mCertInfoMetadata becomes null
		// rather than an object whose fields are all null.
		mCertInfoMetadata = CertInfoMetadata.toObject(jsObject.optJSONObject("cert-info-metadata"));
		mCertificateChain = jsObject.optString("certificate-chain", null);

		return true;
	}

	
	@Override
	public boolean checkValues() {
		// do nothing
		return true;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());

		// @formatter:off
		sb.append("vimsi: " + mVimsi + "\n");
		sb.append("realm: " + mRealm + "\n");
		sb.append("eapPrefix: " + mEapPrefix + "\n");
		sb.append("certInfoMetadata: " + mCertInfoMetadata + "\n");
		sb.append("certificateChain: " + mCertificateChain + "\n");
		// @formatter:on

		return sb.toString();
	}

	public static class CertInfoMetadata {
		public String mCountry = null;
		public String mState = null;
		public String mCity = null;
		public String mOrganization = null;
		public String mDepartment = null;
		public String mEmail = null;

		/**
		 * Reads six optional strings, each null when absent; jsObject must not be null, which
		 * toObject guarantees before calling this.
		 */
		public CertInfoMetadata(JSONObject jsObject) {
			mCountry = jsObject.optString("country", null);
			mState = jsObject.optString("state", null);
			mCity = jsObject.optString("city", null);
			mOrganization = jsObject.optString("organization", null);
			mDepartment = jsObject.optString("department", null);
			mEmail = jsObject.optString("email", null);
		}

		public static CertInfoMetadata toObject(JSONObject jsObject) {
			if (jsObject == null) {
				return null;
			}

			return new CertInfoMetadata(jsObject);
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();

			// @formatter:off
			sb.append("country: " + mCountry + "\n");
			sb.append("state: " + mState + "\n");
			sb.append("city: " + mCity + "\n");
			sb.append("organization: " + mOrganization + "\n");
			sb.append("department: " + mDepartment + "\n");
			sb.append("email: " + mEmail + "\n");
			// @formatter:on

			return sb.toString();
		}
	}
}
