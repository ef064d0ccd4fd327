package co.valvilio.core.network;

import static org.junit.Assert.assertSame;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.junit.Test;

public class ErrorListenerTest {

	@Test
	public void passesTheErrorToTheWrappedListener() {
		final VolleyError error = new TimeoutError();
		final VolleyError[] received = new VolleyError[1];
		new ErrorListener(e -> received[0] = e).onErrorResponse(() -> error);
		assertSame(error, received[0]);
	}
}
