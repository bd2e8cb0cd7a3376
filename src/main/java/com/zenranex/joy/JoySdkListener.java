/*
 * Single callback through which JoySdk reports every action result.
 */
package com.zenranex.joy;

public interface JoySdkListener {
	
	public void onFinished(int action, String result);
}
