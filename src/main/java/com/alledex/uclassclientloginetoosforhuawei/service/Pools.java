/*
 * Fixed-capacity object pools. SimplePool keeps released instances in an array used as a stack, so
 * acquire returns the most recently released one. SynchronizedPool wraps both calls in one private
 * lock for use across threads. Neither pool creates objects: callers make a new one when acquire
 * returns null.
 */
package com.alledex.uclassclientloginetoosforhuawei.service;

/**
 * Helper class for creating pools of objects. An example use looks like this:
 *
 * <pre>
 * public class MyPooledClass {
 *
 * 	 private static final Pool&lt;SomeObject&gt; sPool = new SynchronizedPool&lt;SomeObject&gt;(10);
 * 
 * 	 public static MyPooledClass obtain() {
 * 	     MyPooledClass element = sPool.acquire();
 * 	     return (element != null) ? element : new MyPooledClass();
 * 	 }
 * 
 * 	 public void recycle() {
 *          // Clear state if needed.
 * 	     sPool.release(this);
 * 	 }
 *
 * 	 . . .
 * }
 * </pre>
 *
 */
public final class Pools {

	private Pools() {
	}

	/**
	 * Interface for managing a pool of objects.
	 *
	 * @param <T> The pooled type.
	 */
	public static interface Pool<T> {

		/**
		 * @return An instance from the pool if such, null otherwise.
		 */
		public T acquire();

		/**
		 * Release an instance to the pool.
		 *
		 * @param instance The instance to release.
		 * @return Whether the instance was put in the pool.
		 *
		 * @throws IllegalStateException If the instance is already in the pool.
		 */
		public boolean release(T instance);
	}

	public static class SimplePool<T> implements Pool<T> {
		private final Object[] pool;

		/**
		 * Slots 0 to size-1 hold pooled instances; slots at or above size are null.
		 */
		private int size;

		/**
		 * Creates a new instance.
		 *
		 * @param size The fixed pool size.
		 *
		 * @throws IllegalArgumentException If the size is not greater than zero.
		 */
		public SimplePool(int size) {
			if (size <= 0) {
				throw new IllegalArgumentException("The max pool size must be > 0");
			}
			pool = new Object[size];
		}

		@Override
		public T acquire() {
			if (size > 0) {
				final int lastPooledIndex = size - 1;
				// Example with capacity 2: after releasing a and then b, acquire returns b and
				// leaves a in slot 0.
				T instance = (T) pool[lastPooledIndex];
				pool[lastPooledIndex] = null;
				size--;
				return instance;
			}
			return null;
		}

		@Override
		public boolean release(T instance) {
			// The duplicate check compares references across all pooled items, so each release
			// costs a scan of size entries.
			if (contains(instance)) {
				throw new IllegalStateException("Already in the pool!");
			}
			// When the pool is full the instance is not kept; a third release into a capacity-2
			// pool returns false.
			if (size < pool.length) {
				pool[size] = instance;
				size++;
				return true;
			}
			return false;
		}

		private boolean contains(T instance) {
			for (int i = 0; i < size; i++) {
				if (pool[i] == instance) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Synchronized pool of objects.
	 *
	 * @param <T> The pooled type.
	 */
	public static class SynchronizedPool<T> extends SimplePool<T> {
		/**
		 * This lock serialises acquire and release, since SimplePool has no synchronisation of its
		 * own.
		 */
		private final Object lock = new Object();

		/**
		 * Creates a new instance.
		 *
		 * @param size The fixed pool size.
		 *
		 * @throws IllegalArgumentException If the size is not greater than zero.
		 */
		public SynchronizedPool(int size) {
			super(size);
		}

		@Override
		public T acquire() {
			synchronized(lock) {
				return super.acquire();
			}
		}

		@Override
		public boolean release(T instance) {
			synchronized(lock) {
				return super.release(instance);
			}
		}
	}

}
