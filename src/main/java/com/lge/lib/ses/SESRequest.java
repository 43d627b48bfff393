/*
 * Collects outgoing request messages keyed by message id and serialises them as one JSON array,
 * with one object per message. The order is ascending id rather than insertion order, because
 * SparseArray keeps its keys sorted.
 */
package com.lge.lib.ses;

import android.util.SparseArray;

import com.lge.lib.http.client.net.response.JSONArray;
import com.lge.lib.ses.param.AbstractMsgRequest;

public class SESRequest {
	private SparseArray<AbstractMsgRequest> mRequestMessages = null;

	/**
	 * A null varargs array gives an empty request, and add skips null elements.
	 */
	public SESRequest(AbstractMsgRequest... requests) {
		mRequestMessages = new SparseArray<AbstractMsgRequest>();
		if (requests == null) {
			return;
		}
		
		for (AbstractMsgRequest r : requests) {
			add(r);
		}
	}

	public void add(AbstractMsgRequest requestMsg) {
		if (requestMsg == null) {
			return;
		}

		// A message whose id is already present replaces the earlier one.
		mRequestMessages.put(requestMsg.getMessageId(), requestMsg);
	}

	public void remove(AbstractMsgRequest requestMsg) {
		if (requestMsg == null) {
			return;
		}

		// Removes whatever is stored under that id, even if it is a different object.
		mRequestMessages.remove(requestMsg.getMessageId());
	}

	/**
	 * Returns the live map, not a copy, so later add or remove calls show through to any holder
	 * such as a SESResponse built from it.
	 */
	public SparseArray<AbstractMsgRequest> getRequestMessages() {
		return mRequestMessages;
	}

	public String toJSONString() throws SESException {
		JSONArray serializedObjects = new JSONArray();

		for (int i = 0; i < mRequestMessages.size(); i++) {
			serializedObjects.put(mRequestMessages.valueAt(i).toJSONObject());
		}

		return serializedObjects.toString();
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < mRequestMessages.size(); i++) {
			buffer.append(mRequestMessages.valueAt(i).toString() + "\n");
		}
		return buffer.toString();
	}
}
