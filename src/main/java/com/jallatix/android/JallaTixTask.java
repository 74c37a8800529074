/*
 * JallaTixTaskModule reads delayTime once, but isRate and periodTime after each run.
 */
package com.jallatix.android;

/** A piece of work for JallaTixTaskModule: run after delayTime seconds, then every periodTime seconds when isRate. */
public abstract class JallaTixTask implements Runnable {
	public long delayTime = 0;
	public long periodTime = 0;
	public boolean isRate = false;
}
