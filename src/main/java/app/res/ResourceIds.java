/*
 * Holds four integer resource identifier constants under ordinal names.
 */
package app.res;

public final class ResourceIds {

	public static final int firstResId = 2130969276;
	public static final int secondResId = 2130969341;
	public static final int thirdResId = 2130969522;
	public static final int fourthResId = 2130969524;
}
