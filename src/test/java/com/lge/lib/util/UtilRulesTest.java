package com.lge.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lge.lib.util.log.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Locale;

/** Rules of the lib utilities that the app's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

	/** NMS URLs and raw bodies hold '%' and are logged without arguments; a bad format never throws. */
	@Test
	public void loggerKeepsTextWithoutArgsAndSurvivesBadFormats() {
		assertEquals("uri = /tel%3a%2b1555/objects", Logger.getMessage("uri = /tel%3a%2b1555/objects"));
		assertEquals("n=%d [x]", Logger.getMessage("n=%d", "x"));
		Logger.D("MSG_TYPE_VVM (%s)");
		Logger.E((String) null);
		Logger.E("Exception: ", new RuntimeException("boom"));
		assertEquals("*******0001", Logger.getHiddenString("15550100001"));
	}

	/** LineDBHelper casts the result to ArrayList and runs each piece as one SQL statement. */
	@Test
	public void splitGivesTrimmedStatementsInAnArrayList() {
		Object parts = StringUtil.split("CREATE TABLE a(x);\n\n INSERT INTO a VALUES('1');\n", ";");
		assertTrue(parts instanceof java.util.ArrayList);
		assertEquals(Arrays.asList("CREATE TABLE a(x)", "INSERT INTO a VALUES('1')"), parts);
	}

	/** CNS tokens: what encodeBlowfish makes under an MD5-hex key, decodeBlowfish gives back. */
	@Test
	public void blowfishRoundTripsUnderMd5Key() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtil.hashMD5("abc"));
		String key = StringUtil.hashMD5("text" + StringUtil.hashMD5("dev") + StringUtil.hashMD5("2020-01-02T03:04:05Z"));
		String sealed = StringUtil.encodeBlowfish("msisdn=+15550100001, device-id=dev", key);
		assertNotEquals("msisdn=+15550100001, device-id=dev", sealed);
		assertEquals("msisdn=+15550100001, device-id=dev", StringUtil.decodeBlowfish(sealed, key));
		assertEquals("", StringUtil.decodeBlowfish("", key));
	}

	/** NMS dates: literal 'Z' and numeric-offset forms, array-valued attributes flattened for parsing. */
	@Test
	public void nmsDatesAndArrayValuesParse() {
		String date = JsonUtil.formatCsvIfArray("[\"2020-01-02T03:04:05Z\"]");
		long millis = DateTimeUtil.toTimestamp("yyyy-MM-dd'T'HH:mm:ss'Z'", date, DateTimeUtil.TIMEZONE_GMT, Locale.US);
		assertEquals(1577934245000L, millis);
		assertEquals(millis, DateTimeUtil.toTimestamp("yyyy-MM-dd'T'HH:mm:ssZ", "2020-01-02T05:04:05+0200",
				DateTimeUtil.TIMEZONE_GMT, Locale.US));
		assertEquals(date, DateTimeUtil.toDateTime(millis, "yyyy-MM-dd'T'HH:mm:ss'Z'", DateTimeUtil.TIMEZONE_GMT, Locale.US));
		assertEquals(-1, DateTimeUtil.toTimestamp("yyyy-MM-dd'T'HH:mm:ss'Z'", null, DateTimeUtil.TIMEZONE_GMT, Locale.US));
		assertEquals("tel:+1555,tel:+1666", JsonUtil.formatCsvIfArray("[\"tel:+1555\",\"tel:+1666\"]"));
	}
}
