/*
 * Callback with a single method, needFinish, that takes no arguments.
 */
package com.velnonia.wmclient2;

public interface NeedFInishListener {

	public void needFinish ();

}
