/*
 * Checks that density conversion rounds to the nearest pixel, and that the channel label uses the
 * given name or else falls back to a fixed prefix and the id.
 */
package com.velnonia.wmclient2;

import static org.junit.Assert.assertEquals;

import android.util.DisplayMetrics;

import com.wmclient.clientsdk.WMChannelInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {

	@Test
	public void dipToPixRoundsToNearest() {
		DisplayMetrics dm = new DisplayMetrics();
		dm.density = 1.5f;
		// 10 × 1.5 = 15 exactly, 3 × 1.5 = 4.5 rounds up to 5, and 1 × 1.3 = 1.3 rounds down to 1.
		assertEquals(15, ViewUtils.dipToPix(dm, 10));
		assertEquals(5, ViewUtils.dipToPix(dm, 3));
		dm.density = 1.3f;
		assertEquals(1, ViewUtils.dipToPix(dm, 1));
	}

	@Test
	public void channelNameFallsBackToPrefixAndId() {
		assertEquals("Gate", ViewUtils.genereateChannelName(new WMChannelInfo(2, "Gate")));
		assertEquals("通道3", ViewUtils.genereateChannelName(new WMChannelInfo(3, "")));
		// A null or empty name gives the prefix plus id, while a null channel gives an empty
		// string.
		assertEquals("通道4", ViewUtils.genereateChannelName(new WMChannelInfo(4, null)));
		assertEquals("", ViewUtils.genereateChannelName(null));
	}

}
