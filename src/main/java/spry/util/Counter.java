/*
 * Keeps a long count that callers raise by one or by any amount, then read back.
 */
package spry.util;

/**
 * A mutable count.
 */
public class Counter {
	private long count = 0;

	public void increment() {
		count++;
	}

	public void increase(long n) {
		count += n;
	}

	public long getCount() {
		return count;
	}
}
