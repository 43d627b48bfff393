package stubs.phone;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.lge.jansky.msgsync.objects.CallHistoryObject;
import com.lge.lib.aka.AKALib;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsimTelephonyManager.class)
public class ScratchPhoneTest {
	@Test
	public void providers() {
		Application app = RuntimeEnvironment.getApplication();
		PhoneProviders.register(app);
		ContentResolver cr = app.getContentResolver();
		CallHistoryObject o = new CallHistoryObject();
		o.mObjectId = "a:1"; o.mLineId = 7; o.mFlags = 3; o.mDirection = "In"; o.mFrom = "tel:+15551234"; o.mDate = "2024-01-02T03:04:05Z"; o.mCallDuration = "42";
		ArrayList<CallHistoryObject> l = new ArrayList<>(); l.add(o);
		Bundle b = new Bundle(); b.putSerializable("CALL_HISTORY_LIST", l);
		cr.call(CallLog.Calls.CONTENT_URI, "INSERT_CALL_HISTORIES", null, b);
		Cursor c = cr.query(CallLog.Calls.CONTENT_URI, null, "jansky_object_id IS NOT NULL AND jansky_vvm_payload_url IS NULL AND jansky_line_id=?", new String[]{"7"}, "jansky_object_id ASC");
		assertTrue(c.moveToFirst());
		System.out.println(android.database.DatabaseUtils.dumpCursorToString(c));
		o.mFlags = 5;
		cr.call(CallLog.Calls.CONTENT_URI, "UPDATE_CALL_HISTORIES", null, b);
		c = cr.query(CallLog.Calls.CONTENT_URI, null, null, null, null); c.moveToFirst();
		assertEquals(5, c.getInt(c.getColumnIndex("jansky_object_flags")));
		cr.call(CallLog.Calls.CONTENT_URI, "DELETE_CALL_HISTORIES", null, b);
		assertEquals(0, cr.query(CallLog.Calls.CONTENT_URI, null, null, null, null).getCount());

		Uri t1 = Uri.parse("content://mms-sms-rcs/rcsThreadID?chatType=0&recipient=%2B1555&line_address=123&date=0");
		c = cr.query(t1, new String[]{"_id"}, null, null, null); assertTrue(c.moveToNext()); String id = c.getString(0);
		c = cr.query(t1, new String[]{"_id"}, null, null, null); assertTrue(c.moveToNext()); assertEquals(id, c.getString(0));
		c = cr.query(Uri.parse("content://mms-sms-rcs/rcsThreadID?chatType=3&recipient=a&recipient=b&contributionId=x&date=0"), new String[]{"_id"}, null, null, null);
		assertTrue(c.moveToNext()); assertNotEquals(id, c.getString(0));

		ContentValues v = new ContentValues(); v.put("remote_user_uri", "+1555"); v.put("alias_name", "x"); v.put("is_blocked", 0);
		assertNotNull(cr.insert(Uri.parse("content://com.lge.ims.rcsim.database.provider.person"), v));
		c = cr.query(Uri.parse("content://com.lge.ims.rcsim.database.provider.person/searchAnyNumber"), new String[]{"remote_user_uri","alias_name","is_blocked","is_mim_user","presence_id","blocked_time","phone_context"}, null, new String[]{"+1555"}, null);
		assertEquals(1, c.getCount());

		v = new ContentValues(); v.put("message_id", "m1"); v.put("line_address", "123"); v.put("sync_id", "o1"); v.put("date", 1L);
		cr.insert(Uri.parse("content://com.lge.ims.rcsim.database.provider.message"), v);
		final int[] n = {0};
		cr.registerContentObserver(PhoneProviders.CONVERSATIONS_URI, true, new ContentObserver(null) { public void onChange(boolean s) { n[0]++; } });
		assertEquals(1, cr.delete(Uri.parse("content://mms-sms-rcs/rcs-conversations"), "sync_id=? AND line_address=? AND locked=0", new String[]{"o1", "123"}));
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals(1, n[0]);
		assertEquals(0, cr.query(Uri.parse("content://sms"), null, "body=?", new String[]{"x"}, null).getCount());
		assertEquals(0, cr.query(Uri.parse("content://mms"), null, "m_id=? AND line_address=?", new String[]{"x","y"}, null).getCount());
		v = new ContentValues(); v.put("message_id", "m1"); v.put("line_address", "1"); v.put("file_name", "f");
		assertNotNull(cr.insert(Uri.parse("content://com.lge.ims.rcsim.database.provider.message/file_info"), v));
	}

	@Test
	public void usim() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowUsimTelephonyManager.install(app);
		TelephonyManager tm = TelephonyManager.from(app);
		assertEquals(UsimCard.IMSI, tm.getSubscriberId());
		assertFalse(tm.isImsRegistered());
		ImsStack.sendRegState(app, 1, "15551230000");
		assertTrue(tm.isImsRegistered());
		System.out.println(AKALib.getImsiEap(app));
		byte[] rand = new byte[16]; rand[3] = 9;
		byte[] d = new byte[34]; d[0] = 16; System.arraycopy(rand, 0, d, 1, 16); d[17] = 16; System.arraycopy(UsimCard.autn(rand), 0, d, 18, 16);
		String r = tm.getIccAuthentication(TelephonyManager.APPTYPE_USIM, TelephonyManager.AUTHTYPE_EAP_AKA, Base64.encodeToString(d, Base64.DEFAULT).trim());
		assertNotNull(r);
		com.lge.lib.aka.sim.UsimRspParser p = new com.lge.lib.aka.sim.UsimRspParser();
		assertTrue(p.parse(r));
		assertArrayEquals(UsimCard.authenticate(rand)[0], p.getRes());
		assertArrayEquals(UsimCard.authenticate(rand)[1], p.getCk());
		assertArrayEquals(UsimCard.authenticate(rand)[2], p.getIk());
		d[20] ^= 1;
		assertNull(tm.getIccAuthentication(TelephonyManager.APPTYPE_USIM, TelephonyManager.AUTHTYPE_EAP_AKA, Base64.encodeToString(d, Base64.DEFAULT).trim()));
	}
}
