package com._1c.packaging.inventory.internal;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.ThreadSafe;

/**
 * File based mutex. Uses {@link FileLock} across JVM processes, and traditional Java
 * synchronization within separate mutex instances to sync threads. Your should not rely on this
 * class for threads synchronization.
 */
@ThreadSafe
public class FileMutex {

	private final Object internalMonitor = new Object();
	private final Path f;

	private FileChannel channel;
	private FileLock lock;

	/**
	 * Constructs new FileMutex with given file.
	 * 
	 * @param f given file
	 */
	public FileMutex(Path f) {
		this.f = f;
	}

	/**
	 * Aqquires the file lock if it is not held by other process, returns immediately.
	 * 
	 * @return {@code true} if the file lock is acquired, {@code false} otherwise
	 * 
	 * @throws IOException if {@link FileChannel#tryLock()} throws an I/O error
	 */
	public boolean tryLock() throws IOException {
		// The channel is opened outside the monitor and creates the file if it is absent. It is
		// kept only when the lock is taken and is closed otherwise.
		FileChannel ch = FileChannel.open(f, StandardOpenOption.CREATE,
				StandardOpenOption.WRITE);
		synchronized (internalMonitor) {
			// tryLockChannel writes the lock field, so it must run under internalMonitor.
			if (tryLockChannel(ch)) {
				channel = ch;
				return true;
			}
		}
		// An I/O error inside tryLockChannel has already closed the channel, so this close is
		// reached only on a plain refusal.
		ch.close();
		return false;
	}

	/**
	 * Attempts to acquire the file lock within the given time limit. Blocks the current thread
	 * until one of conditions is met:
	 * <ol>
	 * <li>the file is unlocked and this thread manages to hold a lock on it</li>
	 * <li>timeout expired</li>
	 * <li>the current thread is {@link Thread#interrupt() interrupted}</li>
	 * </ol>
	 * <p>
	 * Actually repeats {@link #tryLock()} until condition is met, vary 10 ms.
	 * 
	 * @param time the maximum time to wait for the lock
	 * @param unit the time unit of the {@code time} argument
	 * @return {@code true} if the file lock is acquired, {@code false} otherwise
	 * 
	 * @throws InterruptedException if the current thread is interrupted
	 * @throws IOException if {@link FileChannel#tryLock()} throws an I/O error
	 */
	public boolean tryLock(long time, TimeUnit unit) throws InterruptedException, IOException {
		// The deadline is fixed before the channel is opened, so opening time counts against the
		// timeout.
		final long deadline = System.nanoTime() + unit.toNanos(time);
		FileChannel ch = FileChannel.open(f, StandardOpenOption.CREATE,
				StandardOpenOption.WRITE);
		// do-while makes at least one attempt, even with a zero or negative timeout.
		do {
			synchronized (internalMonitor) {
				if (tryLockChannel(ch)) {
					channel = ch;
					return true;
				}
			}

			try {
				// Sleeping outside the monitor keeps unlock and isHoldingLock from blocking during
				// the wait.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Close the channel before rethrowing so an interrupt does not leak it.
				ch.close();
				throw e;
			}
		} while (System.nanoTime() - deadline <= 0);
		ch.close();
		return false;
	}

	/**
	 * Unlocks the file and closes the file channel if any.
	 * 
	 * @throws IOException if {@link FileLock#release()} or {@link FileChannel#close()} throws an
	 *           I/O error
	 */
	public void unlock() throws IOException {
		IOException lockReleaseEx = null;
		IOException channelCloseEx = null;
		synchronized (internalMonitor) {
			// The lock is released before its channel is closed; a lock already released by a
			// channel close is not an error.
			if (lock != null) {
				try {
					lock.release();
				} catch (ClosedChannelException e) {
					// lock is auto-released on channel close,
					// suppress this exception
				} catch (IOException e) {
					lockReleaseEx = e;
				}
				lock = null;
			}
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException e) {
					channelCloseEx = e;
				}
				channel = null;
			}
		}

		// A close failure takes priority, and a release failure rides along as suppressed; state
		// is cleared either way.
		if (channelCloseEx != null) {
			if (lockReleaseEx != null) {
				channelCloseEx.addSuppressed(lockReleaseEx);
			}
			throw channelCloseEx;
		} else if (lockReleaseEx != null) {
			throw lockReleaseEx;
		}
	}

	/**
	 * Returns a value that indicates whether this FileLock is currently holding a lock on this
	 * mutex's file.
	 * 
	 * @return {@code true} if this FileLock is currently holding a file lock,
	 *         {@code false} otherwise.
	 */
	public boolean isHoldingLock() {
		synchronized (internalMonitor) {
			return (lock != null);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("FileMutex [");
		sb.append("f=[").append(f).append(']');
		sb.append(", [").append((isHoldingLock() ? "holding a lock" : "not holding a lock"))
				.append(']');
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Returns false when another process holds the file (tryLock gives null) or this JVM already
	 * holds an overlapping lock.
	 */
	private boolean tryLockChannel(FileChannel ch) throws IOException {
		try {
			lock = ch.tryLock();
			return lock != null;
		} catch (OverlappingFileLockException e) {
			// lock is held by this JVM process
			return false;
		} catch (IOException e) {
			// Close here so callers never have to clean up a channel after an I/O error.
			ch.close();
			throw e;
		}
	}

}
