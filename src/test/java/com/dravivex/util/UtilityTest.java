/*
 * Checks under Robolectric, with the test application as the Context, that Utility.saveObj and
 * Utility.loadObj round-trip a list by key, that saving null makes that key load as null, and that
 * a key never saved loads as null from loadObj but throws from loadObjWithException.
 */
package com.dravivex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void savedListLoadsBack() {
		ArrayList<String> list = new ArrayList<String>(Arrays.asList("menus", "whens"));
		Utility.saveObj(list, "test_list", context);

		// assertEquals relies on List.equals, so this passes for any equal list holding the same
		// strings in the same order, not only the same instance.
		assertEquals(list, Utility.loadObj("test_list", context));
	}

	@Test
	public void savingNullReplacesTheSavedList() {
		// MeFragment saves null to drop its cached badges.
		Utility.saveObj(new ArrayList<String>(Arrays.asList("a")), "menuNotifys", context);
		Utility.saveObj(null, "menuNotifys", context);

		assertNull(Utility.loadObj("menuNotifys", context));
	}

	@Test
	public void missingKeyLoadsAsNull() {
		assertNull(Utility.loadObj("never_saved", context));
	}

	@Test(expected = Exception.class)
	public void missingKeyThrowsWithException() throws Exception {
		// GlobalSwitch falls back to its defaults only when this throws.
		Utility.loadObjWithException("globalSwitch", context);
	}
}
