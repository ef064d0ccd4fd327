package com.fenrora.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.ListView;
import com.fenrora.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UmengadsTest {

	@Test
	public void opensOnTheAdServiceWithItsList() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Umengads.class);
		Umengads activity = Robolectric.buildActivity(Umengads.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list);
		assertNotNull(list.getAdapter());
		// The ad stand-in reaches no ad server, so the list is empty.
		assertEquals(0, list.getAdapter().getCount());
	}
}
