/*
 * Keeps the recorded metadata of installed files, keyed by a normalized relative path, and
 * computes the actual SHA-1 of a file on disk by mapping a relative path through a resolver that
 * the owner supplies. Paths are normalized to forward slashes with no leading, trailing or
 * repeated separators, so different spellings of one path land on one key. Before resolution they
 * are converted to the platform separator. Each operation comes in an interruptible form, which
 * checks the thread's interrupt flag, and an uninterruptible one.
 */
package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.digest.FileDigester;
import com._1c.packaging.inventory.FileType;
import com._1c.packaging.inventory.IFileMeta;
import com._1c.packaging.inventory.IFileSnapshotVisitor;
import com._1c.packaging.inventory.IInstalledFilesContainer;
import com._1c.packaging.inventory.IMutableInstalledFilesContainer;
import com._1c.packaging.inventory.IUninterruptibleFileSnapshotVisitor;
import com._1c.packaging.inventory.InventoryAccessDeniedException;
import com._1c.packaging.inventory.InventoryFileIoException;
import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class InstalledFilesContainerMixin implements IInstalledFilesContainer,
		IMutableInstalledFilesContainer {

	private final Function<String, Path> relativePathResolver;

	/**
	 * The TreeMap keeps entries sorted by path, so both snapshot walks visit files in path order;
	 * adding the same normalized path twice replaces the earlier metadata.
	 */
	private final Map<String, IFileMeta> files = new TreeMap<>();

	InstalledFilesContainerMixin(final Function<String, Path> relativePathResolver) {
		Preconditions.checkArgument(relativePathResolver != null,
				"relativePathResolver must not be null");

		this.relativePathResolver = relativePathResolver;
	}

	@Override
	public @Nonnull Optional<String> getActualFileSha1(String relativeFilePathName)
			throws InterruptedException {
		// The internal call returns null only when digesting was interrupted, and it sets the
		// interrupt flag again in that case, so checkInterruption below clears the flag and throws
		// instead of letting null escape.
		Optional<String> result = getActualFileSha1Internal(relativeFilePathName, true);
		Preconditions.checkState(result != null || result == null && Thread.currentThread().isInterrupted(),
				"Interruptible version must return Optional<String> or null after interruption.");
		checkInterruption(IMessagesList.Messages.actualFileSha1CalculationInterrupted());
		return result;
	}

	@Override
	public void snapshotAction(IFileSnapshotVisitor visitor) throws InterruptedException {
		Preconditions.checkArgument(visitor != null, "visitor must not be null");

		for (Map.Entry<String, IFileMeta> f : files.entrySet()) {
			// Thread.interrupted clears the flag as it throws, and the check runs before every
			// entry, so an interrupt stops the walk before the next visit.
			if (Thread.interrupted()) {
				throw new InterruptedException(IMessagesList.Messages.filesProcessingInterrupted());
			}
			visitor.visit(f.getKey(), f.getValue());
		}
	}

	@Override
	public @Nonnull Optional<String> getActualFileSha1Uninterruptibly(String relativeFilePathName) {
		Optional<String> result = getActualFileSha1Internal(relativeFilePathName, false);
		Preconditions.checkState(result != null, "Non interruptible version must always return Optional<String>.");
		return result;
	}

	@Override
	public void snapshotActionUninterruptibly(IUninterruptibleFileSnapshotVisitor visitor) {
		Preconditions.checkArgument(visitor != null, "visitor must not be null");

		// There are no interrupt checks here, so every entry is visited.
		files.forEach(visitor::visit);
	}

	@Override
	public void addFileMeta(String pathName, String sha1, FileType type, boolean modifiable) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(pathName),
				"pathName must not be null or empty");

		files.put(normalizeRelativePath(pathName), new FileMeta(sha1, type, modifiable));
	}

	/**
	 * Returns {@code null} only in interruptible mode when the digest calculation was interrupted.
	 */
	private @Nullable Optional<String> getActualFileSha1Internal(String relativeFilePathName,
			final boolean interruptible) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(relativeFilePathName),
				"relativeFilePathName must not be null or empty");

		// For example "\bin//app.exe/" is normalized to "bin/app.exe", then becomes bin\app.exe on
		// Windows before the resolver turns it into a full path.
		Path path = relativePathResolver
				.apply(toPlatformRelativePath(normalizeRelativePath(relativeFilePathName)));

		if (Files.exists(path)) {
			try {
				if (!interruptible) {
					return Optional.of(new FileDigester().digestFileUninterruptibly(path));
				}
				try {
					return Optional.of(new FileDigester().digestFile(path));
				} catch (InterruptedException e) {
					// Restores the interrupt flag consumed by the digester's exception, so
					// getActualFileSha1 can detect it and throw.
					Thread.currentThread().interrupt();
					return null;
				}
			} catch (AccessDeniedException e) {
				throw new InventoryAccessDeniedException(path, e);
			} catch (IOException e) {
				throw new InventoryFileIoException(path, e);
			}
		}

		// A missing file yields empty rather than an error, while access and I/O failures above
		// are wrapped in inventory exceptions that carry the path.
		return Optional.empty();
	}

	private void checkInterruption(String message) throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException(message);
		}
	}

	private static String normalizeRelativePath(String path) {

		String p = path.replace('\\', '/');
		p = CharMatcher.anyOf("/").collapseFrom(p, '/');

		// After collapsing, at most one slash can sit at each end, so trimming one character on
		// each side is enough; a path of just "/" gives start 1 and end 0, which becomes empty and
		// is rejected.
		int start = p.charAt(0) == '/' ? 1 : 0;
		int end = (p.charAt(p.length() - 1) == '/') ? p.length() - 1 : p.length();

		p = start < end ? p.substring(start, end) : "";
		Preconditions.checkArgument(!p.isEmpty(), "invalid relative path: %s", path);

		return p;
	}

	private static String toPlatformRelativePath(String relativePath) {
		return relativePath.replace('/', File.separatorChar);
	}
}
