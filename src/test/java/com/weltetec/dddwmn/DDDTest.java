/*
 * Launches DDD and checks that onCreate pointed SysApiManager at this activity with a working
 * SimInfo, created the QQ client, and filled QQAPI.mAppResData with a decodable image 32 pixels
 * wide.
 */
package com.weltetec.dddwmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DDDTest {
	@Test
	public void startSetsUpTheApis() {
		// mAppResData is cleared first, so the width check proves this launch filled it again.
		QQAPI.mAppResData = null;
		DDD ddd = Robolectric.buildActivity(DDD.class).setup().get();

		assertSame(ddd, SysApiManager.mMainContext);
		assertNotNull(SysApiManager.mSiminfo.getDeviceId());
		assertNotNull(QQAPI.mTencent);
		assertEquals(32, BitmapFactory.decodeByteArray(QQAPI.mAppResData, 0, QQAPI.mAppResData.length).getWidth());
	}
}
