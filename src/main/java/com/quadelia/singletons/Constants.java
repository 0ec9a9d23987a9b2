package com.quadelia.singletons;

/**
 * Permission levels as single-letter codes; the fields are static but not final, so any code can
 * reassign them.
 */
public class Constants {
	public static String PERMISSION_REGULAR = "R";
	public static String PERMISSION_MODERATOR = "M";
	public static String PERMISSION_ADMIN = "A";
	public Constants() {
	}
}
