/*
 * Represents one numbered version directory of an inventory and lazily loads its metadata,
 * localized descriptions, and component and product snapshots and attributes through
 * CheckingPersister objects built over this object's file snapshot. Before a version other than
 * the inventory's editing version is read, checkConsistency compares inventory-list.yml against
 * the one-line digest in inventory-list.hash and only then loads the snapshot. writeCrc saves a
 * digest map through the persister and then stores the digest of inventory-list.yml in
 * inventory-list.hash. Metadata must exist, via getMetadata*, readMetadata or setMeta, before the
 * component and product loaders run, since they fill this.meta.
 */
package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.digest.FileDigester;
import com._1c.chassis.gears.env.IEnvironment;
import com._1c.packaging.inventory.IInventoryDefaults;
import com._1c.packaging.inventory.IInventoryMeta;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.inventory.IMutableInventoryVersion;
import com._1c.packaging.inventory.InventoryAccessDeniedException;
import com._1c.packaging.inventory.InventoryFileCorruptedException;
import com._1c.packaging.inventory.InventoryFileDoesNotExistException;
import com._1c.packaging.inventory.InventoryFileIoException;
import com._1c.packaging.inventory.InventoryFileIsEmptyException;
import com._1c.packaging.inventory.InventoryFileTooBigException;
import com._1c.packaging.inventory.InventoryStructureException;
import com._1c.packaging.inventory.InventoryType;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InventoryVersion implements IInventoryVersion, IMutableInventoryVersion
{
	private static final Logger LOGGER = LoggerFactory.getLogger(InventoryVersion.class);

	private final IEnvironment environment;
	private final IInventoryDefaults inventoryDefaults;
	private final InventoryType inventoryType;
	/**
	 * Parsed from the directory name by the second constructor; together with path it decides
	 * equality.
	 */
	private final int version;
	private final Path path;
	private final Inventory inv;
	/**
	 * Digests loaded from inventory-list.yml; it stays empty until checkConsistency passes, and
	 * every CheckingPersister built here receives it.
	 */
	private final FilesSnapshot snapshot = new FilesSnapshot();
	/**
	 * Created lazily by getMetadataInternal or readMetadata, or injected by setMeta; the component
	 * and product loaders write into it, so it must be set before they run.
	 */
	private InventoryMeta meta;
	/**
	 * Each of these flags is set only after its loader has read every directory without
	 * interruption, which turns repeated calls into no-ops.
	 */
	private boolean componentSnapshotsLoaded;
	private boolean componentAttributesLoaded;
	private boolean productSnapshotsLoaded;

	InventoryVersion(IEnvironment environment, IInventoryDefaults inventoryDefaults, InventoryType type, Path path, int version,
			Inventory inv)
	{
		this.environment = environment;
		this.inventoryDefaults = inventoryDefaults;
		this.inventoryType = type;
		// Kept absolute and normalized so that equals and hashCode treat different spellings of
		// the same directory alike.
		this.path = path.toAbsolutePath().normalize();
		this.version = version;
		this.inv = inv;
	}

	// Version number is taken from the directory name, which has the form "v<number>"
	InventoryVersion(IEnvironment environment, IInventoryDefaults inventoryDefaults, InventoryType type, Path path,
			Inventory inv)
	{
		this.environment = environment;
		this.inventoryDefaults = inventoryDefaults;
		this.inventoryType = type;
		this.path = path.toAbsolutePath().normalize();
		this.inv = inv;

		// For a directory named v12 the version is 12; a name such as vx or just v fails in
		// Integer.parseInt with NumberFormatException.
		String ver = path.getFileName().toString();
		Preconditions.checkArgument(ver.charAt(0) == 'v', "versionPath must start with \"v\"");
		this.version = Integer.parseInt(ver.substring(1));
	}

	@Nonnull
	@Override
	public Path getPath()
	{
		return path;
	}

	@Override
	public int getVersion()
	{
		return version;
	}

	@Override
	public boolean isActive()
	{
		// Depends on the inventory's current version at call time, so the answer changes when the
		// inventory switches versions; toString shows it too.
		return this.version == this.inv.getCurrentVersionNumber();
	}

	@Nonnull
	@Override
	public IInventoryMeta getMetadata() throws InterruptedException
	{
		return getMetadata("en");
	}

	@Nonnull
	@Override
	public IInventoryMeta getMetadataUninterruptibly()
	{
		return getMetadataUninterruptibly("en");
	}

	@Override
	public void loadComponentSnapshots() throws InterruptedException
	{
		// Loading metadata first runs the consistency check and creates this.meta, which the
		// snapshot loader then fills.
		getMetadata();
		loadAllComponentsSnapshots(getComponentsDir(), true);
		// The loader only restores the interrupt flag and leaves its loaded flag false; this turns
		// the flag into InterruptedException, clearing it, so a later call retries from the start.
		checkInterruption(IMessagesList.Messages.componentsSnapshotLoadInterrupted());
	}

	@Override
	public void loadComponentSnapshotsUninterruptibly()
	{
		getMetadataUninterruptibly();
		loadAllComponentsSnapshots(getComponentsDir(), false);
	}

	@Override
	public void loadProductSnapshots() throws InterruptedException
	{
		getMetadata();
		loadAllProductsSnapshots(getProductsDir(), true);
		checkInterruption(IMessagesList.Messages.productSnapshotLoadInterrupted());
	}

	@Override
	public void loadProductSnapshotsUninterruptibly()
	{
		getMetadataUninterruptibly();
		loadAllProductsSnapshots(getProductsDir(), false);
	}

	@Override
	public void loadComponentAttributes() throws InterruptedException
	{
		getMetadata();
		loadAllComponentsAttributes(getComponentsDir(), true);
		checkInterruption(IMessagesList.Messages.attributesMetadataLoadInterrupted());
	}

	@Override
	public void loadComponentAttributesUninterruptibly()
	{
		getMetadataUninterruptibly();
		loadAllComponentsAttributes(getComponentsDir(), false);
	}

	@Nonnull
	@Override
	public IInventoryMeta getMetadata(String locale) throws InterruptedException
	{
		Preconditions.checkArgument(!Strings.isNullOrEmpty(locale), "locale must not be null or empty");

		return getMetadataInternal(locale, true);
	}

	@Nonnull
	@Override
	public IInventoryMeta getMetadataUninterruptibly(String locale)
	{
		Preconditions.checkArgument(!Strings.isNullOrEmpty(locale), "locale must not be null or empty");

		try
		{
			return getMetadataInternal(locale, false);
		}
		catch (InterruptedException e)
		{
			// this point cannot be reached as no exception is raised here
			// when we call internal method with "false" flag
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Developer error. Interruption is not expected here.", e);
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("InventoryVersion [");

		sb.append("path=[").append(path).append(']');
		sb.append(", version=[").append(version).append(']');
		if (isActive())
			sb.append(", ACTIVE");

		sb.append(']');

		return sb.toString();
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;

		if (o == null || getClass() != o.getClass())
			return false;

		InventoryVersion that = (InventoryVersion)o;

		// The owning inventory is not compared: two objects for the same normalized directory and
		// number are equal.
		return version == that.version
			&& Objects.equals(this.path, that.path);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(path, version);
	}

	@Nonnull
	@Override
	public InventoryMeta getMutableMetadata()
	{
		// Valid only after metadata was loaded or set; this method never loads it.
		Preconditions.checkState(this.meta != null, "not initialized");
		return this.meta;
	}

	@Override
	public IInventoryVersion view()
	{
		// The mutable object serves as its own read-only view.
		return this;
	}

	public Path getComponentsDir()
	{
		// Components live under <version dir>/installed/components, one subdirectory each.
		return this.path.resolve("installed").resolve("components");
	}

	public Path getProductsDir()
	{
		return this.path.resolve("installed").resolve("products");
	}

	void checkConsistency(boolean interruptible)
	{
		// Runs once: a non-empty snapshot means the check already passed. If the digest is
		// interrupted the method returns with the snapshot still empty, so a later call checks
		// again.
		if (this.snapshot.isEmpty())
		{
			var crc = getEtalonCrc();

			var list = this.path.resolve("inventory-list.yml");
			String actualCrc; 
			try
			{
				if (interruptible)
				{
					try
					{
						actualCrc = new FileDigester().digestFile(list);
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
						return;
					}
				}
				else
				{
					actualCrc = new FileDigester().digestFileUninterruptibly(list);
				}
			}
			catch (AccessDeniedException e)
			{
				throw new InventoryAccessDeniedException(list, e);
			}
			catch (IOException e)
			{
				throw new InventoryFileIoException(list, e);
			}
	
			LOGGER.debug("inventory-list.yml: etalonCrc=[{}]; actualCrc=[{}]", crc, actualCrc);
	
			// Letter case is ignored when comparing digests; on mismatch nothing is loaded into
			// the snapshot.
			if (!actualCrc.equalsIgnoreCase(crc))
				throw new InventoryFileCorruptedException(list, actualCrc, crc);
	
			// The snapshot is filled only after the list file matched its recorded digest.
			this.inv.getPersister().loadInventorySnapshot(list, this.snapshot);
	
			LOGGER.debug("Snapshot = {}", this.snapshot);
		}
	}

	/**
	 * Collects every locale that has a description file, then loads each into this.meta, which
	 * must already exist.
	 */
	void loadAllLocales(Path descrDir) throws InterruptedException
	{
		LOGGER.debug(descrDir.toString());
		var locales = new ArrayList<String>();
		try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(descrDir))
		{
		    for (Path p: directoryStream) 
		    {
				LOGGER.debug(p.getFileName().toString());
				// Example: description_ru.yml gives locale ru, the characters between the
				// 12-character prefix and the .yml suffix.
				boolean matches = p.getFileName().toString().matches("description_.+yml");
				if (matches)
				{
					locales.add(
							p.getFileName().toString().substring("description_".length(),
									p.getFileName().toString().length() - ".yml".length()));
				}
			}
		}
		catch (AccessDeniedException e)
		{
			throw new InventoryAccessDeniedException(descrDir, e);
		}
		catch (IOException e)
		{
			throw new InventoryFileIoException(descrDir, e);
		}

		// Descriptions are read only after the directory stream is closed.
		var p = new CheckingPersister(this.inv.getPersister(), this.snapshot, this.path);

		for (var locale : locales)
		{
			p.loadDescriptions(meta, descrDir.resolve("description_" + locale + ".yml"), locale);
		}
	}

	/**
	 * Reads snapshot.yml from each direct subdirectory of componentsDir; plain files there are
	 * ignored.
	 */
	void loadAllComponentsSnapshots(Path componentsDir, boolean interruptible)
	{
		if (this.componentSnapshotsLoaded)
			return;

		LOGGER.debug("Loading component snapshots {}", componentsDir.toString());

		var persister = new CheckingPersister(this.inv.getPersister(), this.snapshot, this.path);
		List<Path> cds;
		try
		{
			try (Stream<Path> list = Files.list(componentsDir))
			{
				// Collected into a list so the directory stream is closed before any file is read.
				cds = list.filter(p -> Files.isDirectory(p)).collect(Collectors.toList());
			}
		}
		catch (AccessDeniedException e)
		{
			throw new InventoryAccessDeniedException(componentsDir, e);
		}
		catch (IOException e)
		{
			throw new InventoryFileIoException(componentsDir, e);
		}

		for (Path cd : cds)
		{
			if (interruptible)
			{
				try
				{
					persister.loadComponentSnapshot(this.meta, cd.resolve("snapshot.yml"));
				}
				catch (InterruptedException e)
				{
					// Stops at the first interruption with componentSnapshotsLoaded still false;
					// the caller turns the restored flag into an exception.
					Thread.currentThread().interrupt();
					return;
				}
			}
			else
			{
				persister.loadComponentSnapshotUninterruptibly(this.meta, cd.resolve("snapshot.yml"));
			}
		}

		LOGGER.debug("Component snapshots loaded");

		// Set only after every component was read, so a failure or interruption makes the next
		// call start over.
		this.componentSnapshotsLoaded = true;
	}

	/**
	 * Same scheme as the snapshot loader, but reads attributes.yml from each component
	 * subdirectory.
	 */
	void loadAllComponentsAttributes(Path componentsDir, boolean interruptible)
	{
		if (this.componentAttributesLoaded)
			return;

		LOGGER.debug("Loading component attributes {}", componentsDir.toString());

		var persister = new CheckingPersister(this.inv.getPersister(), this.snapshot, this.path);
		List<Path> cds;
		try
		{
			try (Stream<Path> list = Files.list(componentsDir))
			{
				cds = list.filter(p -> Files.isDirectory(p)).collect(Collectors.toList());
			}
		}
		catch (AccessDeniedException e)
		{
			throw new InventoryAccessDeniedException(componentsDir, e);
		}
		catch (IOException e)
		{
			throw new InventoryFileIoException(componentsDir, e);
		}

		for (Path cd : cds)
		{
			if (interruptible)
			{
				try
				{
					persister.loadComponentsAttributes(this.meta, cd.resolve("attributes.yml"));
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					return;
				}
			}
			else
			{
				persister.loadComponentsAttributesUninterruptibly(this.meta, cd.resolve("attributes.yml"));
			}
		}

		LOGGER.debug("Component attributes loaded");

		this.componentAttributesLoaded = true;
	}

	/**
	 * Same scheme for products: snapshot.yml in each direct subdirectory of productDir.
	 */
	void loadAllProductsSnapshots(Path productDir, boolean interruptible)
	{
		if (this.productSnapshotsLoaded)
			return;

		LOGGER.debug("Loading product snapshots {}", productDir.toString());

		var persister = new CheckingPersister(this.inv.getPersister(), this.snapshot, this.path);
		List<Path> pds;
		try
		{
			try (Stream<Path> list = Files.list(productDir))
			{
				pds = list.filter(p -> Files.isDirectory(p)).collect(Collectors.toList());
			}
		}
		catch (AccessDeniedException e)
		{
			throw new InventoryAccessDeniedException(productDir, e);
		}
		catch (IOException e)
		{
			throw new InventoryFileIoException(productDir, e);
		}

		for (Path pd : pds)
		{
			if (interruptible)
			{
				try { persister.loadProductsSnapshot(this.meta, pd.resolve("snapshot.yml")); }
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					return;
				}
			}
			else
			{
				persister.loadProductsSnapshotUninterruptibly(this.meta, pd.resolve("snapshot.yml"));
			}
		}

		LOGGER.debug("Product snapshots loaded");

		this.productSnapshotsLoaded = true;
	}

	/**
	 * Copies each component subdirectory of the given directory into this version's components
	 * directory, creating that directory first; the names snapshot.yml and attributes.yml are
	 * passed to the copy as a set.
	 */
	void copyComponentFiles(Path componentsDir)
	{
		var tgtComponentsDir = getComponentsDir();
		List<Path> cds;
		try
		{
			Files.createDirectories(tgtComponentsDir);
			try (Stream<Path> list = Files.list(componentsDir))
			{
				cds = list.filter(p -> Files.isDirectory(p)).collect(Collectors.toList());
			}
		}
		catch (AccessDeniedException e)
		{
			throw new InventoryAccessDeniedException(tgtComponentsDir, e);
		}
		catch (IOException e)
		{
			throw new InventoryFileIoException(tgtComponentsDir, e);
		}

		for (Path cd : cds)
		{
			// The copy keeps the source subdirectory's name.
			var dir = tgtComponentsDir.resolve(cd.getFileName());
			try
			{
				DirectoryUtils.copyDirectories(cd, dir, Sets.newHashSet("snapshot.yml", "attributes.yml"));
			}
			catch (AccessDeniedException e)
			{
				// The helper always throws; writing throw here lets the compiler see that this
				// path ends.
				throw wrapAccessDeniedException(e, cd, dir);
			}
			catch (IOException e)
			{
				throw new InventoryFileIoException(dir, e);
			}
		}
	}

	/**
	 * Reads installed/inventory.yml under src into fresh metadata for this version; callable only
	 * once, since this.meta is assigned before loading starts.
	 */
	IInventoryMeta readMetadata(Path src) throws InterruptedException
	{
		Preconditions.checkState(this.meta == null, "Metadata already read");
		
		var persister = new CheckingPersister(this.inv.getPersister(), this.snapshot, this.path);
		var file = src.resolve("installed").resolve("inventory.yml");

		this.meta = new InventoryMeta(this, inventoryDefaults.productsHomePath(inventoryType), this.environment, Sets.newHashSet());

		persister.loadMeta(this.meta, file);
		return this.meta;
	}

	/**
	 * Injects metadata built elsewhere; fails if metadata was already read or set.
	 */
	void setMeta(InventoryMeta meta)
	{
		Preconditions.checkState(this.meta == null, "already initialized");
		this.meta = meta;
	}

	/**
	 * Order matters: the directory is digested into a map, the map is saved through the persister,
	 * then inventory-list.yml is digested and that value written to inventory-list.hash for
	 * checkConsistency to read back. An interruption at any step restores the flag and returns,
	 * possibly before the hash file is written.
	 */
	void writeCrc(boolean interruptible)
	{
		try {
			var actualCrcs = getActualCrcMap(interruptible);

			this.inv.getPersister().saveInventorySnapshot(actualCrcs, this);
	
			var list = this.path.resolve("inventory-list.yml");
			var fd = new FileDigester();
			String versionCrc;
			try
			{
				if (interruptible)
				{
					versionCrc = fd.digestFile(list);
				}
				else
				{
					versionCrc = fd.digestFileUninterruptibly(list);
				}
			}
			catch (AccessDeniedException e)
			{
				throw new InventoryAccessDeniedException(list, e);
			}
			catch (IOException e)
			{
				throw new InventoryFileIoException(list, e);
			}
	
			var crc = this.path.resolve("inventory-list.hash");
			try
			{
				// Writes only the digest's UTF-8 bytes, with no line break, which getEtalonCrc
				// reads back as its single expected line.
				com.google.common.io.Files.write(versionCrc.getBytes(StandardCharsets.UTF_8), crc.toFile());
			}
			catch (AccessDeniedException e)
			{
				throw new InventoryAccessDeniedException(crc, e);
			}
			catch (IOException e)
			{
				throw new InventoryFileIoException(crc, e);
			}
		} catch(InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Returns the digest of the version directory as a map from path to digest string.
	 */
	private Map<Path, String> getActualCrcMap(boolean interruptible) throws InterruptedException
	{
		var df = new FileDigester();

		try
		{
			if (interruptible)
			{
				return df.digestDirInDetails(this.path);
			}
			else
			{
				return df.digestDirInDetailsUninterruptibly(this.path);
			}
		}
		catch (AccessDeniedException e)
		{
			throw new InventoryAccessDeniedException(this.path, e);
		}
		catch (IOException e)
		{
			throw new InventoryFileIoException(this.path, e);
		}
	}

	/**
	 * Reads the expected digest from inventory-list.hash, which must exist, be at most 10,000
	 * bytes and hold exactly one line; two or more lines are reported as too big, zero lines as
	 * empty.
	 */
	private String getEtalonCrc() throws InventoryStructureException
	{
		var crc = this.path.resolve("inventory-list.hash");
		if (!Files.exists(crc))
			throw new InventoryFileDoesNotExistException(crc);

		long size;
		List<String> lines;
		try
		{
			size = Files.size(crc);
			if (size > 10_000L)
				throw new InventoryFileTooBigException(crc, size);

			lines = com.google.common.io.Files.readLines(crc.toFile(), StandardCharsets.UTF_8);
		}
		catch (AccessDeniedException e)
		{
			throw new InventoryAccessDeniedException(crc, e);
		}
		catch (IOException e)
		{
			throw new InventoryFileIoException(crc, e);
		}

		if (lines.size() > 1)
			throw new InventoryFileTooBigException(crc, size);

		if (lines.size() < 1)
			throw new InventoryFileIsEmptyException(crc);

		return lines.get(0);
	}

	private IInventoryMeta getMetadataInternal(String locale, boolean interruptible) throws InterruptedException
	{
		// The version being edited skips the digest check; any other version is verified and its
		// snapshot loaded before metadata is read.
		if (this != this.inv.getEditingVersion())
		{
			checkConsistency(interruptible);
			
			// checkConsistency only restores the interrupt flag; here it becomes
			// InterruptedException, and Thread.interrupted clears the flag.
			if(interruptible) {
				if(Thread.interrupted()) {
					throw new InterruptedException(IMessagesList.Messages.metadataExtractionInterrupted());
				}
			}
		}

		var p = new CheckingPersister(this.inv.getPersister(), this.snapshot, this.path);

		// First call: inventory.yml, then English descriptions, then the requested locale if it
		// differs. Example: getMetadata("ru") reads inventory.yml, description_en.yml and
		// description_ru.yml; a later getMetadata("de") reads only description_de.yml unless de is
		// already loaded.
		if (this.meta == null)
		{
			var file = this.path.resolve("installed").resolve("inventory.yml");
			this.meta = new InventoryMeta(this, inventoryDefaults.productsHomePath(inventoryType), this.environment, Sets.newHashSet());
			try
			{
				if (interruptible) 
				{
					p.loadMeta(this.meta, file);
				}
				else 
				{
					p.loadMetaUninterruptibly(this.meta, file);
				}

				var descrDir = this.path.resolve("installed").resolve("descriptions");
			
				if (interruptible) 
				{
					p.loadDescriptions(this.meta, descrDir.resolve("description_en.yml"), "en");
				}
				else 
				{
					p.loadDescriptionsUninterruptibly(this.meta, descrDir.resolve("description_en.yml"), "en");
				}

				if (!"en".equals(locale))
				{
					if (interruptible) 
					{
						p.loadDescriptions(this.meta, descrDir.resolve("description_" + locale + ".yml"), locale);
					}
					else 
					{
						p.loadDescriptionsUninterruptibly(this.meta, descrDir.resolve("description_" + locale + ".yml"), locale);
					}
				}
			}
			catch (InterruptedException | RuntimeException e)
			{
				// Nothing half-read is kept: the next call loads the version again.
				this.meta = null;
				throw e;
			}
		}
		else if (!this.meta.isLocaleLoaded(locale))
		{
			// Metadata already exists and only this locale is missing, so just its description
			// file is read; a failure here leaves this.meta in place.
			var descrDir = this.path.resolve("installed").resolve("descriptions");
			if (interruptible) 
			{
				p.loadDescriptions(this.meta, descrDir.resolve("description_" + locale + ".yml"), locale);
			}
			else 
			{
				p.loadDescriptionsUninterruptibly(this.meta, descrDir.resolve("description_" + locale + ".yml"), locale);
			}
		}

		return this.meta;
	}

	private void checkInterruption(String message) throws InterruptedException
	{

		// Thread.interrupted clears the flag, so the thrown exception takes its place.
		if (Thread.interrupted())
			throw new InterruptedException(message);
	}

	/**
	 * Works out which side of a copy was denied: an unreadable source, or a target that exists and
	 * is unwritable or whose parent is unwritable. It always throws; when neither side explains
	 * the denial it throws IllegalStateException.
	 */
	private static InventoryAccessDeniedException wrapAccessDeniedException(AccessDeniedException e, Path src, Path trg)
	{
		if (!Files.isReadable(src))
			throw new InventoryAccessDeniedException(src, e);

		// && binds tighter than ||: the target is blamed if it exists and is unwritable, or if its
		// parent is unwritable whether it exists or not.
		if (Files.exists(trg) && !Files.isWritable(trg) || !Files.isWritable(trg.getParent()))
			throw new InventoryAccessDeniedException(trg, e);

		throw new IllegalStateException("Unexpected reasons for AccessDeniedException", e);
	}
}
