package com.lge.jansky.service;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	/** Each constant of the hand-written R names the resource that the packaged resources hold under that id. */
	@Test
	public void everyRConstantNamesItsResource() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (Class<?> type : R.class.getClasses()) {
			for (Field field : type.getFields()) {
				String name = type.getSimpleName() + "/" + field.getName();
				assertEquals(name, field.getInt(null),
						res.getIdentifier(field.getName(), type.getSimpleName(), "com.lge.jansky.service"));
			}
		}
	}
}
