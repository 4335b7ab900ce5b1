/*
 * Holds permission name strings as compile-time constants in a nested permission class, so other
 * code can refer to them by field name.
 */
package com.braderen.ndz;

public final class Manifest {

	public static final class permission {

		public static final String C2D_MESSAGE = "com.braderen.ndz.permission.C2D_MESSAGE";

		public static final String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";

		public static final String MESSAGE = "com.braderen.ndz.push.permission.MESSAGE";

		public static final String MIPUSH_RECEIVE = "com.braderen.ndz.permission.MIPUSH_RECEIVE";
	}
}
