/*
 * Manages a versioned inventory on disk: numbered directories v<N> under a root, of which one is
 * recorded as active through a location file saved by the persister. A writer takes the file lock,
 * then calls createNewVersion to build a mutable version in root/temp, either copied from an
 * existing version or made from defaults. Committing writes metadata, descriptions, component and
 * product snapshots and a CRC into temp, renames it to v<max+1> and activates it; rolling back
 * discards it. The version list is read from disk lazily and after each commit or rollback, and
 * the active number drops to zero when its directory is not found. Listeners are told before and
 * after each step and on errors, and exceptions they throw are caught and logged.
 */
package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.io.FileUtil;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.inventory.ActiveInventoryVersionMissingException;
import com._1c.packaging.inventory.Feature;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IInstallerComponent;
import com._1c.packaging.inventory.IInventory;
import com._1c.packaging.inventory.IInventoryDefaults;
import com._1c.packaging.inventory.IInventoryListener;
import com._1c.packaging.inventory.IInventoryMaintanance;
import com._1c.packaging.inventory.IInventoryMeta;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.inventory.IMutableInventoryVersion;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.inventory.InventoryAccessDeniedException;
import com._1c.packaging.inventory.InventoryDefaults;
import com._1c.packaging.inventory.InventoryFeaturesExtensionException;
import com._1c.packaging.inventory.InventoryFileIoException;
import com._1c.packaging.inventory.InventoryLockedException;
import com._1c.packaging.inventory.InventoryType;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Inventory implements IInventory
{
	/**
	 * Value of currentVersion meaning no version is active; the version getters return null for it
	 * at once without touching the disk.
	 */
	public static final int NO_VERSION = 0;
	/**
	 * Stamped onto the metadata of every version created by createNewVersion, whether it was
	 * copied or made fresh.
	 */
	private static final SemanticVersion METADATA_FORMAT_VERSION = SemanticVersion.fromString("1.0.0-0");
	private static final Logger LOGGER = LoggerFactory.getLogger(Inventory.class);

	/**
	 * Path to the inventory root folder holding the version directories.
	 */
	private final Path root;

	/**
	 * Directory holding the inventory location file and the write lock file.
	 */
	private final Path inventoryLocDir;
	private final InventoryType type;

	/**
	 * File mutex on inventory.write.lock in inventoryLocDir; createNewVersion and both commit
	 * methods refuse to run unless this instance holds it, and rollbackNewVersion deletes
	 * root/temp only while holding it.
	 */
	private final FileMutex globalLock;
	private final IPersister persister;
	private final IEnvironment env;
	private final IInventoryDefaults inventoryDefaults;
	private final Path writeLockFile;

	/**
	 * Copy-on-write, so listeners may be added or removed, even from inside a callback, while
	 * notifyListeners iterates over a snapshot.
	 */
	private final List<IInventoryListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * If == 0 - no active version
	 */
	private int currentVersion;

	/**
	 * All versions persisted in the inventory including active.
	 */
	private List<IInventoryVersion> versions = new ArrayList<>();

	/**
	 * Version being edited, built in root/temp; createNewVersion sets it and rejects a second call
	 * while it is set, and a successful commit or rollbackNewVersion resets it to null.
	 */
	private InventoryVersion newVer;

	/**
	 * Only root, inventoryLocDir and type are checked for null; the write lock path is derived
	 * from inventoryLocDir, not from root.
	 */
	public Inventory(Path root, Path inventoryLocDir, int currentVersion, InventoryType type, IPersister persister,
			IEnvironment env, IInventoryDefaults inventoryDefaults)
	{
		Preconditions.checkArgument(root != null, "root must not be null"); //$NON-NLS-1$
		Preconditions.checkArgument(inventoryLocDir != null, "inventoryLocDir must not be null"); //$NON-NLS-1$
		Preconditions.checkArgument(type != null, "type must not be null"); //$NON-NLS-1$

		this.persister = persister;
		this.env = env;
		this.inventoryDefaults = inventoryDefaults;
		this.inventoryLocDir = inventoryLocDir;
		this.type = type;
		this.root = root;
		this.currentVersion = currentVersion;

		this.writeLockFile = inventoryLocDir.resolve("inventory.write.lock"); //$NON-NLS-1$
		this.globalLock = new FileMutex(writeLockFile);
	}

	/**
	 * Loads the list of inventory versions found in the root directory.
	 *
	 * @param throwOnActiveVersionAbsence whether to throw if the active version is not among the found ones
	 */
	public void loadVersionsList(boolean throwOnActiveVersionAbsence)
	{
		// A missing root leaves versions and currentVersion untouched, so a nonzero active number
		// is not reset here.
		if (!Files.exists(root))
		{
			return;
		}
		// At first, load all inventory versions but only structural metadata without affecting common logic of
		// derivation of all further checks.
		List<IInventoryVersion> ivs;
		try (Stream<Path> dirs = Files.list(root))
		{
			// Only entries named v plus digits count: v3 and v12 match, temp and v3a do not; each
			// match is wrapped without reading its content yet.
			ivs = dirs
				.filter(path -> path.getFileName().toString().matches("v\\d+")) //$NON-NLS-1$
				.map(versionPath -> new InventoryVersion(env, inventoryDefaults, type, versionPath, this))
				.collect(Collectors.toList());
		}
		catch (AccessDeniedException e)
		{
			throw new InventoryAccessDeniedException(root, e);
		}
		catch (IOException e)
		{
			throw new InventoryFileIoException(root, e);
		}

		// At second, check presence of active version among all found
		boolean activeVersionFound = ivs.stream().anyMatch(iv -> iv.getVersion() == currentVersion);
		if (LOGGER.isDebugEnabled())
		{
			ivs.forEach(iv -> LOGGER.debug("iv={}", iv)); //$NON-NLS-1$
		}
		// The list is replaced even when the check below throws, and currentVersion is reset to
		// NO_VERSION before throwing, so after ActiveInventoryVersionMissingException the
		// inventory reports no active version.
		this.versions = ivs;
		if (!activeVersionFound && currentVersion != NO_VERSION)
		{
			int missingVersion = currentVersion;
			currentVersion = NO_VERSION;
			if (throwOnActiveVersionAbsence)
			{
				throw new ActiveInventoryVersionMissingException(missingVersion);
			}
		}
	}

	@Override
	@Nonnull
	public List<IInventoryVersion> getVersions()
	{
		// Read-only view of the list held now; a later load replaces the field, so a view taken
		// earlier keeps showing the old list.
		return Collections.unmodifiableList(versions);
	}

	@Override
	@Nullable
	public IInventoryVersion getCurrentVersion()
	{
		if (currentVersion == NO_VERSION)
		{
			return null;
		}
		// An empty list triggers a lazy load that does not throw; if the active directory is
		// absent, that load resets currentVersion and null is returned.
		if (versions.isEmpty())
		{
			loadVersionsList(false);
			if (currentVersion == NO_VERSION)
			{
				return null;
			}
		}
		// Still null when the list is non-empty but lacks the active number, since no reload
		// happens in that case.
		return versions.stream().filter(iv -> iv.getVersion() == currentVersion).findFirst().orElse(null);
	}

	@Override
	@Nullable
	public IInventoryVersion getPreviousVersion()
	{
		if (currentVersion == NO_VERSION)
		{
			return null;
		}
		if (versions.isEmpty())
		{
			loadVersionsList(false);
			if (currentVersion == NO_VERSION)
			{
				return null;
			}
		}
		// Previous means the active number minus one, e.g. active 5 looks for v4; a gap in
		// numbering yields null rather than the nearest lower version.
		int ver = currentVersion - 1;
		return versions.stream().filter(iv -> iv.getVersion() == ver).findFirst().orElse(null);
	}

	@Override
	public void activate(IInventoryVersion version)
	{
		Preconditions.checkArgument(version != null, "version must not be null"); //$NON-NLS-1$
		// Listeners hear versionActivated only after the location file is saved and currentVersion
		// updated; on failure they get versionActivationError, and the same exception is rethrown
		// with any listener exceptions attached as suppressed.
		try
		{
			internalActivate(version);
			notifyListeners(listener -> listener.versionActivated(version));
		}
		catch (Exception e)
		{
			notifyListeners(listener -> listener.versionActivationError(version, e), e);
			throw e;
		}
	}

	@Override
	public void lock(long time, TimeUnit unit) throws InterruptedException
	{
		// Turns a lock that could not be taken into InventoryLockedException naming the lock file,
		// where tryLock would return false.
		if (!tryLock(time, unit))
		{
			throw new InventoryLockedException(writeLockFile);
		}
	}

	@Override
	public void lock()
	{
		if (!tryLock())
		{
			throw new InventoryLockedException(writeLockFile);
		}
	}

	@Override
	public boolean tryLock(long time, TimeUnit unit) throws InterruptedException
	{
		try
		{
			// The root is created first, even when the lock is then not obtained; access and I/O
			// errors from either step are rethrown as inventory exceptions keyed by root.
			createDirectories(root);
			return globalLock.tryLock(time, unit);
		}
		catch (AccessDeniedException e)
		{
			throw new InventoryAccessDeniedException(root, e);
		}
		catch (IOException e)
		{
			throw new InventoryFileIoException(root, e);
		}
	}

	@Override
	public boolean tryLock()
	{
		try
		{
			createDirectories(root);
			return globalLock.tryLock();
		}
		catch (AccessDeniedException e)
		{
			throw new InventoryAccessDeniedException(root, e);
		}
		catch (IOException e)
		{
			throw new InventoryFileIoException(root, e);
		}
	}

	@Override
	public void unlock()
	{
		try
		{
			// Access and I/O errors while releasing are rethrown as inventory exceptions keyed by
			// root.
			globalLock.unlock();
		}
		catch (AccessDeniedException e)
		{
			throw new InventoryAccessDeniedException(root, e);
		}
		catch (IOException e)
		{
			throw new InventoryFileIoException(root, e);
		}
	}

	@SuppressWarnings("nls")
	@Override
	public IMutableInventoryVersion createNewVersion(@Nullable IInventoryVersion version, Set<Feature> features)
		throws InterruptedException
	{
		// Only one edit at a time, and only while this instance holds the global file lock.
		Preconditions.checkState(newVer == null, "You already editing a version.");
		Preconditions.checkState(this.globalLock.isHoldingLock(), "A new version creation must be guarded by a global lock");
		notifyListeners(listener -> listener.beforeCreateNewVersion(version));
		try
		{
			Files.createDirectories(root);
			Path temp = root.resolve("temp");
			// Any leftover root/temp from an earlier edit is deleted and then recreated empty, so
			// the new version starts from nothing.
			FileUtil.delete(temp, 50, 50, TimeUnit.MILLISECONDS);
			Files.createDirectories(temp);
			int maxVersion = getMaxVersion();
			// The new number is one above the highest loaded version, e.g. loaded v1 and v3 give
			// 4; an empty list gives 1.
			newVer = new InventoryVersion(env, inventoryDefaults, type, temp, maxVersion + 1, this);
			InventoryMeta meta;
			if (version != null)
			{
				InventoryVersion v = (InventoryVersion)version;
				// Copying an existing version: its consistency is checked, its metadata is read
				// into the new version, the features are replaced (growth only), then locales,
				// component snapshots and attributes, product snapshots and component files are
				// loaded in order, with an interruption check between steps.
				v.checkConsistency(true);
				checkInterruption(IMessagesList.Messages.newVersionCreationInterrupted());
				meta = (InventoryMeta)newVer.readMetadata(v.getPath());
				checkInterruption(IMessagesList.Messages.newVersionCreationInterrupted());
				checkFeaturesForNonReduction(meta, features);
				meta.setFeatures(features);
				checkInterruption(IMessagesList.Messages.newVersionCreationInterrupted());
				Path installedDir = v.getPath().resolve("installed");
				newVer.loadAllLocales(installedDir.resolve("descriptions"));
				checkInterruption(IMessagesList.Messages.newVersionCreationInterrupted());
				newVer.loadAllComponentsSnapshots(installedDir.resolve("components"), true);
				checkInterruption(IMessagesList.Messages.newVersionCreationInterrupted());
				newVer.loadAllComponentsAttributes(installedDir.resolve("components"), true);
				checkInterruption(IMessagesList.Messages.newVersionCreationInterrupted());
				newVer.loadAllProductsSnapshots(installedDir.resolve("products"), true);
				checkInterruption(IMessagesList.Messages.newVersionCreationInterrupted());
				newVer.copyComponentFiles(installedDir.resolve("components"));
			}
			else
			{
				// Fresh version: metadata starts from the default products home for this inventory
				// type and the requested features.
				IInventoryDefaults def = new InventoryDefaults(env);
				Path defaultProductsHome = def.productsHomePath(type);
				meta = new InventoryMeta(newVer, defaultProductsHome, env, features);
				newVer.setMeta(meta);
			}
			meta.setMetadataFormatVersion(METADATA_FORMAT_VERSION);
			meta.setCreatedAt(ZonedDateTime.now());
			try
			{
				// Reading user.name may be refused with a SecurityException; then the creator is
				// recorded as unknown.
				meta.setCreatedBy(System.getProperty("user.name"));
			}
			catch (SecurityException e)
			{
				meta.setCreatedBy("unknown");
			}
			notifyListeners(listener -> listener.newVersionCreated(version, newVer));
			return newVer;
		}
		catch (IOException ex)
		{
			// Listeners always receive the InventoryFileIoException, but an access-denied cause is
			// rethrown as a separate InventoryAccessDeniedException, so the caller sees a
			// different exception object than the listeners did.
			InventoryFileIoException iex = new InventoryFileIoException(root, ex);
			notifyListeners(listener -> listener.newVersionCreationError(version, iex), iex);
			if (ex instanceof AccessDeniedException)
			{
				throw new InventoryAccessDeniedException(root, ex);
			}
			throw iex;
		}
		catch (Exception e)
		{
			notifyListeners(listener -> listener.newVersionCreationError(version, e), e);
			throw e;
		}
	}

	@Override
	public void commitNewVersion() throws InterruptedException
	{
		Preconditions.checkState(this.globalLock.isHoldingLock(), "No mutable version locked");
		Preconditions.checkState(newVer != null, "No new version to commit");
		notifyListeners(listener -> listener.beforeCommitNewVersion(newVer));
		try
		{
			InventoryMeta newMeta = (InventoryMeta)newVer.getMetadata();
			// With interruptible true, the internal commit returns early between steps once the
			// thread is interrupted, skipping the rename and leaving root/temp; the check below
			// then clears the flag and throws, so neither newVersionCommitted nor the reload
			// happens.
			commitNewVersionInternal(newMeta, true);
			checkInterruption(IMessagesList.Messages.newVersionCommitInterrupted());
			notifyListeners(listener -> listener.newVersionCommitted(newVer));
			// newVer is cleared before the reload, and the reload throws if the directory just
			// activated is not found.
			newVer = null;
			loadVersionsList(true);
		}
		catch (Exception e)
		{
			notifyListeners(listener -> listener.newVersionCommitError(e), e);
			throw e;
		}
	}

	@Override
	public void commitNewVersionUninterruptibly()
	{
		Preconditions.checkState(this.globalLock.isHoldingLock(), "No mutable version locked");
		Preconditions.checkState(newVer != null, "No new version to commit");
		notifyListeners(listener -> listener.beforeCommitNewVersion(newVer));
		try
		{
			// Same sequence as commitNewVersion, but interruption never makes a step stop early,
			// so the commit either runs to the end or fails with an exception.
			InventoryMeta newMeta = (InventoryMeta)newVer.getMetadataUninterruptibly();
			commitNewVersionInternal(newMeta, false);
			notifyListeners(listener -> listener.newVersionCommitted(newVer));
			newVer = null;
			loadVersionsList(true);
		}
		catch (Exception e)
		{
			notifyListeners(listener -> listener.newVersionCommitError(e), e);
			throw e;
		}
	}

	@SuppressWarnings("nls")
	@Override
	public void rollbackNewVersion()
	{
		// Listeners see the edited version before it is discarded; newVer is cleared even when no
		// edit was in progress or the lock is not held.
		notifyListeners(listener -> listener.beforeVersionRollBack(newVer));
		newVer = null;
		try
		{
			// Only the global lock holder may clean up the temp directory.
			if (globalLock.isHoldingLock())
			{
				try
				{
					// A failed delete of temp is only logged, so rollback still reloads the list
					// and reports versionRolledBack.
					FileUtil.delete(root.resolve("temp"), 10, 10, TimeUnit.MILLISECONDS);
				}
				catch (IOException e)
				{
					LOGGER.warn(e.getMessage(), e);
				}
			}
			loadVersionsList(false);
			notifyListeners(IInventoryListener::versionRolledBack);
		}
		catch (Exception e)
		{
			notifyListeners(listener -> listener.versionRollBackError(e), e);
			throw e;
		}
	}

	@Override
	@Nullable
	public IMutableInventoryVersion getEditingVersion()
	{
		return newVer;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder("Inventory ["); //$NON-NLS-1$
		sb.append("root=[").append(root).append(']'); //$NON-NLS-1$
		sb.append(", currentVersion=[").append(currentVersion).append(']'); //$NON-NLS-1$
		sb.append(']');
		return sb.toString();
	}

	@Override
	public InventoryType getType()
	{
		return this.type;
	}

	@Override
	public void addListener(IInventoryListener listener)
	{
		Preconditions.checkArgument(listener != null, "listener must not be null");
		listeners.add(listener);
	}

	@Override
	public void removeListener(IInventoryListener listener)
	{
		Preconditions.checkArgument(listener != null, "listener must not be null");
		listeners.remove(listener);
	}

	@Override
	@Nonnull
	public IInventoryMaintanance getMaintanance()
	{
		// A new wrapper on each call, reading this inventory's live version list and root.
		return new InventoryMaintanance(this);
	}

	Path getRootPath()
	{
		return root;
	}

	int getCurrentVersionNumber()
	{
		return currentVersion;
	}

	IPersister getPersister()
	{
		return persister;
	}

	private void checkFeaturesForNonReduction(IInventoryMeta oldMeta, Set<Feature> newFeatures)
	{
		Set<Feature> oldFeatures = oldMeta.getFeatures();
		// Only removal is rejected: old {A, B} with new {A, B, C} passes, while new {A, C} leaves
		// {B} in the difference and throws.
		Set<Feature> diff = Sets.difference(oldFeatures, newFeatures);
		if (!diff.isEmpty())
		{
			throw new InventoryFeaturesExtensionException(
				IMessagesList.Messages.cannotCreateInventoryVersionFeaturesReduction(oldFeatures, newFeatures));
		}
	}

	/**
	 * A listener's exception is logged at debug level and swallowed, so the remaining listeners
	 * still run and the inventory operation goes on.
	 */
	private void notifyListeners(Consumer<IInventoryListener> action)
	{
		listeners.forEach(listener -> {
			try
			{
				action.accept(listener);
			}
			catch (Exception lEx)
			{
				LOGGER.debug("Inventory listener exception: " + lEx.getMessage(), lEx);
			}
		});
	}

	/**
	 * Used on error paths: listener exceptions are also attached as suppressed to the exception
	 * about to be rethrown, so they are kept.
	 */
	private void notifyListeners(Consumer<IInventoryListener> action, Exception originalEx)
	{
		listeners.forEach(listener -> {
			try
			{
				action.accept(listener);
			}
			catch (Exception lEx)
			{
				LOGGER.debug("Inventory listener exception: " + lEx.getMessage(), lEx);
				originalEx.addSuppressed(lEx);
			}
		});
	}

	private void internalActivate(IInventoryVersion version)
	{
		createDirectories(root);
		// The location file is saved before currentVersion changes, so if saving fails the
		// in-memory active version stays as it was.
		InventoryLocation loc = new InventoryLocation(root, version.getVersion());
		persister.saveInventoryLocationTransactionally(inventoryLocDir, loc);
		currentVersion = version.getVersion();
	}

	private void commitNewVersionInternal(InventoryMeta newMeta, boolean interruptible)
	{

		// Everything goes into root/temp first: directories, metadata, descriptions for each
		// loaded locale, component and product snapshots, then the CRC; only after all of them is
		// temp renamed to v<N> and activated.
		Path installedDir = newVer.getPath().resolve("installed"); //$NON-NLS-1$
		createDirectories(installedDir.resolve("components")); //$NON-NLS-1$
		createDirectories(installedDir.resolve("descriptions")); //$NON-NLS-1$
		createDirectories(installedDir.resolve("products")); //$NON-NLS-1$
		persister.saveMeta(newMeta);
		Set<String> langs = newMeta.getLoadedLocales();
		for (String lang : langs)
		{
			persister.saveDescriptions(newMeta, lang);
			// On interruption each step returns early without the rename, leaving the interrupt
			// flag set for the caller to detect.
			if (interruptible && Thread.currentThread().isInterrupted())
			{
				return;
			}
		}
		saveComponentSnapshots(newMeta, installedDir, interruptible);
		if (interruptible && Thread.currentThread().isInterrupted())
		{
			return;
		}
		saveProductSnapshots(newMeta, installedDir, interruptible);
		if (interruptible && Thread.currentThread().isInterrupted())
		{
			return;
		}
		newVer.writeCrc(interruptible);
		if (interruptible && Thread.currentThread().isInterrupted())
		{
			return;
		}
		Path temp = root.resolve("temp"); //$NON-NLS-1$
		Path tgtVer = root.resolve("v" + newVer.getVersion()); //$NON-NLS-1$
		try
		{
			// Up to 11 attempts spaced 100 ms apart; an access-denied failure is reported against
			// whichever of temp or the target accounts for it.
			moveRepeatedly(temp, tgtVer, 10, 100, TimeUnit.MILLISECONDS);
		}
		catch (AccessDeniedException e)
		{
			throw wrapAccessDeniedException(e, temp, tgtVer);
		}
		catch (IOException e)
		{
			throw new InventoryFileIoException(root, e);
		}
		// Activation comes last, so a failed rename leaves the previous version active.
		internalActivate(newVer);
	}

	private void moveRepeatedly(Path source, Path target, int maxRepetitionsCount, long interRepetitionTimeout,
		TimeUnit timeoutUnit) throws IOException
	{
		long timeout = timeoutUnit.toMillis(interRepetitionTimeout);
		int tries = 0;
		boolean moved = false;
		while (!moved)
		{
			try
			{
				Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
				moved = true;
			}
			catch (AccessDeniedException | DirectoryNotEmptyException e)
			{
				// tries is compared before it grows: with max 10, the first failure sees 0 and the
				// eleventh sees 10 and rethrows, giving 11 attempts and 10 sleeps. Other I/O
				// exceptions are not retried.
				if (tries++ == maxRepetitionsCount)
				{
					if (e instanceof AccessDeniedException)
					{
						throw wrapAccessDeniedException((AccessDeniedException)e, source, target);
					}
					throw e;
				}
				// Sleep before the next attempt.
				sleepBeforeNewAttempt(timeout, e);
			}
		}
	}

	/**
	 * Never returns normally: it throws for an unreadable source, or for the target when it exists
	 * but is not writable or its parent is not writable, else an IllegalArgumentException; callers
	 * write throw before it only to satisfy the compiler.
	 */
	@SuppressWarnings("nls")
	private static InventoryAccessDeniedException wrapAccessDeniedException(AccessDeniedException e, Path src, Path trg)
	{
		if (!Files.isReadable(src))
		{
			throw new InventoryAccessDeniedException(src, e);
		}
		if ((Files.exists(trg) && !Files.isWritable(trg)) || !Files.isWritable(trg.getParent()))
		{
			throw new InventoryAccessDeniedException(trg, e);
		}
		// Neither the source nor the target explains the exception.
		throw new IllegalArgumentException("Unexpected reasons for AccessDeniedException", e);
	}

	/**
	 * An interrupt during the pause restores the flag and ends the retries by rethrowing the I/O
	 * exception that caused them.
	 */
	private static void sleepBeforeNewAttempt(long interRepetitionTimeoutMillis, IOException e)
		throws IOException
	{
		try
		{
			Thread.sleep(interRepetitionTimeoutMillis);
		}
		catch (InterruptedException e1)
		{
			Thread.currentThread().interrupt();
			throw e;
		}
	}

	/**
	 * Maps access-denied and other I/O failures to inventory exceptions naming the directory that
	 * could not be created.
	 */
	private void createDirectories(Path dir)
	{
		try
		{
			Files.createDirectories(dir);
		}
		catch (AccessDeniedException e)
		{
			throw new InventoryAccessDeniedException(dir, e);
		}
		catch (IOException e)
		{
			throw new InventoryFileIoException(dir, e);
		}
	}

	private void saveComponentSnapshots(InventoryMeta newMeta, Path installedDir, boolean interruptible)
	{
		Path componentsDir = installedDir.resolve("components"); //$NON-NLS-1$

		// Aggregate all component snapshots by component id
		Map<String, Set<IComponent>> aggComponents = new HashMap<>();
		// Components sharing an id are grouped, e.g. two versions of component x form one set,
		// saved under components/x in a single call.
		newMeta.componentsStream().forEach(c -> aggComponents //
			.computeIfAbsent(c.getId(), s -> new HashSet<>())
			.add(c));

		// Persist the aggregated snapshots
		for (Map.Entry<String, Set<IComponent>> ent : aggComponents.entrySet())
		{
			createDirectories(componentsDir.resolve(ent.getKey()));

			// In interruptible mode an InterruptedException restores the flag and stops at once,
			// skipping the remaining ids and the installer component.
			if (interruptible)
			{
				try
				{
					persister.saveComponentsSnapshot(ent.getValue(), newMeta);
					persister.saveComponentsAttributes(ent.getValue(), newMeta);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					return;
				}
			}
			else
			{
				persister.saveComponentsSnapshotUninterruptibly(ent.getValue(), newMeta);
				persister.saveComponentsAttributesUninterruptibly(ent.getValue(), newMeta);
			}
		}

		// Persist installer component snapshots
		IInstallerComponent installerComponent = newMeta.getInstallerComponent().orElse(null);
		// The installer component, when present, is saved after the regular components, in a
		// directory named by its own id.
		if (installerComponent != null)
		{
			createDirectories(componentsDir.resolve(installerComponent.getId()));

			if (interruptible)
			{
				try
				{
					persister.saveInstallerComponentSnapshot(installerComponent, newMeta);
					persister.saveInstallerComponentsAttributes(installerComponent, newMeta);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}
			else
			{
				persister.saveInstallerComponentSnapshotUninterruptibly(installerComponent, newMeta);
				persister.saveInstallerComponentsAttributesUninterruptibly(installerComponent, newMeta);
			}
		}
	}

	private void saveProductSnapshots(InventoryMeta newMeta, Path installedDir, boolean interruptible)
	{
		Path productsDir = installedDir.resolve("products"); //$NON-NLS-1$

		// Aggregate all product snapshots by product id
		Map<String, Set<IProduct>> aggProducts = new HashMap<>();
		// Products are grouped by id the same way; each group is saved as one snapshot.yml under
		// the new version's products directory.
		newMeta.productsStream().forEach(p -> aggProducts //
				.computeIfAbsent(p.getId(), s -> new HashSet<>())
				.add(p));

		// Persist the aggregated snapshots
		for (Map.Entry<String, Set<IProduct>> ent : aggProducts.entrySet())
		{
			createDirectories(productsDir.resolve(ent.getKey()));

			Set<IProduct> productSet = ent.getValue();
			if (!productSet.isEmpty())
			{
				String id = productSet.iterator().next().getId();
				InventoryVersion inventoryVersion = newMeta.getVersion();
				Path file = inventoryVersion.getProductsDir().resolve(id).resolve("snapshot.yml"); //$NON-NLS-1$
				if (interruptible)
				{
					try
					{
						persister.saveProductsSnapshot(productSet, file);
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
						return;
					}
				}
				else
				{
					persister.saveProductsSnapshotUninterruptibly(productSet, file);
				}
			}
		}
	}

	private int getMaxVersion()
	{
		int max = 0;
		for (IInventoryVersion iv : versions)
		{
			max = Math.max(iv.getVersion(), max);
		}
		return max;
	}

	private static void checkInterruption(String message) throws InterruptedException
	{
		// Thread.interrupted clears the flag, so the thrown InterruptedException is the only trace
		// left of the interruption.
		if (Thread.interrupted())
		{
			throw new InterruptedException(message);
		}
	}
}
