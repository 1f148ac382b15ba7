/*
 * Holds a single integer resource identifier constant.
 */
package app.res;

public final class SingleResourceId {
	
	public static final int resId = 2131165946;
	
}
