// Stand-in for the bookstore's billing and operator sign-in service: it refuses every sign-in and answers every purchase unpaid.
package com.fenrora.stub;

import java.util.HashMap;
import java.util.Map;

public final class Billing {
	/** Only tests set this, to see the paid path; the program always runs with it off. */
	public static volatile boolean paid = false;

	private Billing() {
	}

	/**
	 * Runs a pay or login action code (11-16 login, 1-4 buy, 41-43 recharge, 51-53 monthly).
	 * The answer holds "result" (true only for a purchase when paid is set) and "msg".
	 */
	public static Map<String, String> execute(int actionCode, Map<?, ?> params) {
		Map<String, String> answer = new HashMap<>();
		boolean login = actionCode >= 11 && actionCode <= 16;
		boolean ok = !login && paid;
		answer.put("result", String.valueOf(ok));
		answer.put("msg", ok ? "paid" : login ? "sign-in refused" : "unpaid");
		return answer;
	}
}
