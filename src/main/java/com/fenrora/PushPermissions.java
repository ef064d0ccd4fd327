package com.fenrora;

public final class PushPermissions {
	public static final class GetuiPermission {
		/**
		 * Permission name carrying this app's package com.fenrora as suffix.
		 */
		public static final java.lang.String servicePermission = "getui.permission.GetuiService.com.anyview";
	}
}
