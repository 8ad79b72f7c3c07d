package com._1c.packaging.inventory.internal.yaml;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.digest.FileDigester;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.inventory.AttributeDoesNotExistException;
import com._1c.packaging.inventory.BrokenComponentDependencyException;
import com._1c.packaging.inventory.Feature;
import com._1c.packaging.inventory.FileType;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IDistro;
import com._1c.packaging.inventory.IDistroSource;
import com._1c.packaging.inventory.IFileMeta;
import com._1c.packaging.inventory.IFileSnapshotVisitor;
import com._1c.packaging.inventory.IInstallerComponent;
import com._1c.packaging.inventory.IMutableComponent;
import com._1c.packaging.inventory.IMutableInstalledFilesContainer;
import com._1c.packaging.inventory.IMutableInstallerComponent;
import com._1c.packaging.inventory.IMutableProduct;
import com._1c.packaging.inventory.IMutableShortcutsContainer;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.inventory.IUninterruptibleFileSnapshotVisitor;
import com._1c.packaging.inventory.InclusionType;
import com._1c.packaging.inventory.InvalidValueException;
import com._1c.packaging.inventory.InvalidVersionFormatException;
import com._1c.packaging.inventory.InventoryAccessDeniedException;
import com._1c.packaging.inventory.InventoryFileFormatException;
import com._1c.packaging.inventory.InventoryFileIoException;
import com._1c.packaging.inventory.InventoryFileIsEmptyException;
import com._1c.packaging.inventory.InventoryFileTooBigException;
import com._1c.packaging.inventory.InventoryLocationLockedException;
import com._1c.packaging.inventory.InventoryLocationReadInterruptedException;
import com._1c.packaging.inventory.InventoryStructureException;
import com._1c.packaging.inventory.RingModuleInfo;
import com._1c.packaging.inventory.internal.Component;
import com._1c.packaging.inventory.internal.Distro;
import com._1c.packaging.inventory.internal.DistroSource;
import com._1c.packaging.inventory.internal.FilesSnapshot;
import com._1c.packaging.inventory.internal.IPersister;
import com._1c.packaging.inventory.internal.InventoryLocation;
import com._1c.packaging.inventory.internal.InventoryMeta;
import com._1c.packaging.inventory.internal.InventoryVersion;
import com._1c.packaging.inventory.internal.Localization;
import com._1c.packaging.inventory.internal.Product;
import com._1c.packaging.inventory.internal.TransactionalFileWriter;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.CopyrightPeriod;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.BaseConstructor;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Represent;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.resolver.Resolver;

/**
 * Методы сохранения и загрузки описания состояния реестра в формате YAML.
 * <p>
 * Структура файла inventory.loc, хранящего расположение реестра:
 *
 * <pre>
 * ---
 * inventory-location:
 * inventory-root-path: 'D:\\ENT\\inventories'
 * inventory-version: '1'
 * </pre>
 */
public class YamlPersister implements IPersister
{
	// теги, для которых неявное распознавание типов отключено: все значения считываются как строки
	private static final List<String> NON_RESOLVED_TAGS = Arrays.asList(
		// считываем все даты как строки, для дальнейшего корректного преобразования
		Tag.TIMESTAMP.getValue(),
		// считываем логические значения как строки, например true/false,
		// в дальнейшем они преобразуются через Boolean.parseBoolean
		Tag.BOOL.getValue(),
		// считываем все дробные числа, как строки, например 1.0 не приведётся к 1
		Tag.FLOAT.getValue(),
		Tag.INT.getValue(),
		Tag.STR.getValue()
	);

	private static final Logger LOGGER = LoggerFactory.getLogger(YamlPersister.class);

	/**
	 * Attribute keys shared by the save and load sides. Renaming one changes the file format:
	 * files written earlier would then fail on required keys with AttributeDoesNotExistException.
	 */
	private static final String ID_FIELD = "id";
	private static final String VERSION_FIELD = "version";
	private static final String OS_FIELD = "os";
	private static final String ARCH_FIELD = "arch";
	private static final String TYPE_FIELD = "type";
	private static final String SHA1_FIELD = "sha1";
	private static final String MODIFIABLE_FIELD = "modifiable";
	private static final String NAME_FIELD = "name";
	private static final String COPYRIGHT_PERIOD_FIELD = "copyright-period";
	private static final String INCLUSION_TYPE_FIELD = "inclusion-type";
	private static final String SIZE_FIELD = "size";
	/**
	 * The key string is "group", not "group-id"; the description files use a separate "group-name"
	 * key.
	 */
	private static final String COMPONENT_GROUP_ID_FIELD = "group";
	private static final String OWN_SIZE_FIELD = "own-size";
	private static final String LOGO_IMAGE_PATH = "logo-image-path";
	private static final String INSTALLED_AT_FIELD = "installed-at";
	private static final String REQUIRED_FIELD = "required";
	private static final String INVENTORY_ROOT_PATH_FIELD = "inventory-root-path";
	private static final String INVENTORY_VERSION_FIELD = "inventory-version";
	private static final String INVENTORY_LOCATION_STRUCT = "inventory-location";
	private static final String PRODUCTS_HOME_FIELD = "products-home";
	private static final String METADATA_FORMAT_VERSION_FIELD = "metadata-format-version";
	private static final String VERSION_CREATED_AT_FIELD = "version-created-at";
	private static final String VERSION_CREATED_BY_FIELD = "version-created-by";
	private static final String PATH_FIELD = "path";
	private static final String RING_MODULES_FIELD = "ring-modules";
	/**
	 * Same string as NAME_FIELD, kept separate because it names the key inside a ring-module entry
	 * rather than an entity name.
	 */
	private static final String RING_MODULE_NAME = "name";
	private static final String RING_MODULE_FILE = "file";

	/**
	 * Keys of the nested structures. A structure key maps to a map, and a list key maps to a list
	 * of maps.
	 */
	private static final String INVENTORY_STRUCT = "inventory";
	private static final String DISTROS_STRUCT = "distros";
	private static final String FEATURES_LIST = "features";
	private static final String INSTALLER_STRUCT = "installer";
	private static final String SOURCE_STRUCT = "source";

	private static final String INVENTORY_DESCRIPTION_STRUCT = "inventory-description";
	private static final String ATTRIBUTES_LIST = "attributes";
	private static final String PATHS_LIST = "paths";

	private static final String PRODUCTS_LIST = "products";
	private static final String COMPONENTS_LIST = "components";
	private static final String DEPENDENCIES_LIST = "dependencies";

	/**
	 * Top-level and nested list keys of description_<locale>.yml, written by saveDescriptions and
	 * read by loadDescriptions.
	 */
	private static final String DISTROS_DESCRIPTION_LIST = "distros-description";
	private static final String PRODUCTS_DESCRIPTION_LIST = "products-description";
	private static final String COMPONENTS_DESCRIPTION_LIST = "components-description";

	/**
	 * Top-level list keys of the component snapshot, product snapshot and inventory-list files.
	 */
	private static final String INVENTORY_COMPONENT_FILES_LIST = "inventory-component-files";
	private static final String INVENTORY_PRODUCTS_FILES_LIST = "inventory-products-files";
	private static final String FILES_LIST = "files";
	// shortcuts
	private static final String SHORTCUTS_LIST = "shortcuts";
	private static final String SHORTCUT_KNOWN_FOLDER = "known-folder";
	/**
	 * Same string as PATH_FIELD, used for the path inside a shortcut entry relative to its known
	 * folder.
	 */
	private static final String SHORTCUT_PATH = "path";
	private static final String INVENTORY_LIST_LIST = "inventory-list";

	/**
	 * Максимальное количество попыток чтения inventory.loc на случай, если файл поменялся, пока мы его читаем.
	 */
	private static final int MAX_REPETITIONS_INVENTORY_LOCK_FILE_ATTEMPTS = 5;

	/**
	 * Reads inventory.loc from the given directory and returns the root path and version stored in
	 * its inventory-location map. A missing file, a parse failure, a missing map or attribute, and
	 * a version that is not an integer all end in an exception. No default is returned.
	 */
	@Nonnull
	@Override
	public InventoryLocation loadInventoryLocation(Path inventoryLocDir)
		throws InventoryLocationLockedException, InventoryLocationReadInterruptedException,
			InventoryAccessDeniedException
	{
		// The file name is fixed and matches the name used by
		// saveInventoryLocationTransactionally.
		Path inventoryLocFile = inventoryLocDir.resolve("inventory.loc");

		// Retries until the file reads the same before and after reading. It throws
		// InventoryLocationLockedException when that never happens within the attempt limit, so
		// the content here is non-null.
		String content = readInventoryLocFileContent(inventoryLocFile);

		LOGGER.debug("before parsing YAML {}", inventoryLocFile.toString());
		// A top-level value that is not a map, such as a bare scalar, fails the cast inside
		// loadAsYamlMap and is reported as InventoryFileFormatException like any other parse
		// error.
		Map<String, Object> map = loadAsYamlMap(content, inventoryLocFile);
		LOGGER.debug("YAML parsed");

		// Absent or null gives AttributeDoesNotExistException; a non-map value gives
		// InvalidValueException naming the actual class.
		Map<String, Object> inventoryLoc =
			getRequiredMap(inventoryLocFile, map, INVENTORY_LOCATION_STRUCT);

		InventoryLocation ret = new InventoryLocation();

		// The path string is taken as is through Paths.get. An empty value counts as missing,
		// because getRequiredString rejects empty strings.
		ret.setRootPath(getRequiredPath(inventoryLocFile, inventoryLoc, INVENTORY_ROOT_PATH_FIELD));
		// The version is read as a string and parsed with Integer.parseInt. For example, '1' gives
		// 1, while '1.0' throws InvalidValueException because the float resolver is disabled and
		// the text reaches parseInt unchanged.
		ret.setVersion(getRequiredInt(inventoryLocFile, inventoryLoc, INVENTORY_VERSION_FIELD));

		return ret;
	}

	/**
	 * Serializes the location into the inventory.loc layout shown in the class comment and hands
	 * the text to TransactionalFileWriter instead of saveYamlToFile. The version is written as a
	 * string, so getRequiredInt can read it back.
	 */
	@Override
	public void saveInventoryLocationTransactionally(Path inventoryLocDir, InventoryLocation il)
	{
		LOGGER.debug("before serializing YAML inventory.loc");

		Map<String, Object> map = new LinkedHashMap<>();

		LinkedHashMap<Object, Object> inventoryLoc = new LinkedHashMap<>();
		map.put(INVENTORY_LOCATION_STRUCT, inventoryLoc);

		// The root is made absolute and normalized before saving. A relative input such as
		// inv/../x is stored as the absolute path it resolves to against the working directory.
		inventoryLoc.put(INVENTORY_ROOT_PATH_FIELD, il.getRootPath().toAbsolutePath().normalize().toString());
		inventoryLoc.put(INVENTORY_VERSION_FIELD, String.valueOf(il.getVersion()));

		LOGGER.debug("before saving YAML inventory.loc");
		String yaml = createYaml().dump(map);
		LOGGER.debug("YAML saved");

		// Builds a writer for inventory.loc inside the given directory; the write itself happens
		// below.
		TransactionalFileWriter writer =
			TransactionalFileWriter.createFileForWriting(inventoryLocDir, "inventory.loc", yaml);

		try
		{
			// AccessDeniedException is caught before IOException because it is a subclass.
			// Reversing the order would not compile, and merging them would lose the access-denied
			// distinction.
			writer.write();
		}
		catch (AccessDeniedException e)
		{
			throw new InventoryAccessDeniedException(inventoryLocDir, e);
		}
		catch (IOException e)
		{
			throw new InventoryFileIoException(inventoryLocDir, e);
		}
	}

	/**
	 * Загрузить метаинформацию о реестре из файла.
	 * @param im
	 * 	метаинформация реестра, которая заполняется
	 */
	@Override
	public void loadMeta(InventoryMeta im, Path file)
	{
		// The cap is 100,000,000 bytes. readFileContent throws InventoryFileTooBigException for
		// larger files before reading them.
		int maxContentSize = 100 * 1000 * 1000;
		String content = readFileContent(file, maxContentSize);

		// For the main metadata a missing file is an error. The description, attribute and
		// snapshot loaders return silently in the same case.
		if (content == null)
		{
			throw new InventoryFileIsEmptyException(file);
		}

		LOGGER.debug("before parsing YAML {}", file.toString());
		Map<String, Object> map = loadAsYamlMap(content, file);
		LOGGER.debug("YAML parsed");

		// All further attributes live under the top-level inventory map.
		Map<String, Object> inventory = getRequiredMap(file, map, INVENTORY_STRUCT);

		Path productsHomePath = getRequiredPath(file, inventory, PRODUCTS_HOME_FIELD);
		im.setProductsHome(productsHomePath);

		// The format version goes through parseFormatVersion, which reports bad text as
		// InvalidVersionFormatException. Entity versions below use parseSemanticVersion, which
		// does not wrap errors.
		im.setMetadataFormatVersion(getRequiredFormatVersion(file, inventory, METADATA_FORMAT_VERSION_FIELD));
		// Parsed with ZonedDateTime.parse. saveMeta writes this value with ISO_OFFSET_DATE_TIME,
		// which that parser accepts.
		im.setCreatedAt(getRequiredDate(file, inventory, VERSION_CREATED_AT_FIELD));
		im.setCreatedBy(getRequiredString(file, inventory, VERSION_CREATED_BY_FIELD));

		// The features list is optional despite the helper's name: absent gives an empty set, and
		// an unknown name throws InvalidValueException.
		Set<Feature> features = getRequiredFeatures(file, inventory);
		im.setFeatures(features);

		// The installer block is optional. When present, its version, os and arch are all
		// required.
		Map<String, Object> i = getOptionalMap(file, inventory, INSTALLER_STRUCT);
		if (i != null)
		{
			SemanticVersion version = getRequiredSemanticVersion(file, i, VERSION_FIELD);
			OsType os = getRequiredOs(file, i);
			Architecture arch = getRequiredArch(file, i);

			im.setInstallerComponent(version, os, arch);
		}

		// The distros list is required but may be empty. Each element is treated as a map holding
		// a distro key and its products.
		List<Map<String, Object>> distros = getRequiredMapsList(file, inventory, DISTROS_STRUCT);

		for (Map<String, Object> distro : distros)
		{
			String id = getRequiredString(file, distro, ID_FIELD);
			SemanticVersion version = getRequiredSemanticVersion(file, distro, VERSION_FIELD);
			OsType os = getRequiredOs(file, distro);
			Architecture arch = getRequiredArch(file, distro);

			// The distro key is built from id, version, os and arch, the same four parts used for
			// products and components.
			Distro d = im.addDistro(new DistroKey(id, version, os, arch));

			// The source block is optional. Inside it a missing or unknown type becomes FILE, and
			// a missing or empty path becomes null.
			Map<String, Object> source = getOptionalMap(file, distro, SOURCE_STRUCT);
			if (source != null)
			{
				IDistroSource.SourceType st = getOptionalDistroSourceType(file, source);
				String path = getOptionalString(file, source, PATH_FIELD);
				d.setSource(DistroSource.of(st, path));
			}

			// Each distro must have a products list, though it can be empty.
			List<Map<String, Object>> products = getRequiredMapsList(file, distro, PRODUCTS_LIST);

			for (Map<String, Object> product : products)
			{
				// The outer id/version/os/arch variables are reused. This is harmless because the
				// distro key was already consumed by addDistro above.
				id = getRequiredString(file, product, ID_FIELD);
				version = getRequiredSemanticVersion(file, product, VERSION_FIELD);
				os = getRequiredOs(file, product);
				arch = getRequiredArch(file, product);

				String cp = getRequiredString(file, product, COPYRIGHT_PERIOD_FIELD);
				String productSize = getRequiredString(file, product, OWN_SIZE_FIELD);

				IMutableProduct.IRequiredAttributes pattributes =
					IMutableProduct
						.attributesBuilder()
						.copyrightPeriod(cp)
						.ownSize(productSize)
						.installedAt(getRequiredDate(file, product, INSTALLED_AT_FIELD))
						.build();

				Product p = d.addProduct(new ProductKey(id, version, os, arch), pattributes);
				// The logo path is optional. Both an absent key and an empty string give null.
				p.setLogoImagePath(getOptionalString(file, product, LOGO_IMAGE_PATH));

				List<Map<String, Object>> components = getRequiredMapsList(file, product, COMPONENTS_LIST);

				// First pass: creates every component of the product so the dependency pass below
				// can resolve references in any order.
				for (Map<String, Object> component : components)
				{
					id = getRequiredString(file, component, ID_FIELD);
					version = getRequiredSemanticVersion(file, component, VERSION_FIELD);
					os = getRequiredOs(file, component);
					arch = getRequiredArch(file, component);

					InclusionType inclusionType = getRequiredInclusionType(file, component);
					// Boolean.parseBoolean returns true only for "true" ignoring case. Any other
					// non-empty text, for example "yes", becomes false without error.
					boolean required = getRequiredBoolean(file, component, REQUIRED_FIELD);
					// The size text is converted by ByteSize.fromString. A value it rejects with
					// IllegalArgumentException becomes InvalidValueException.
					ByteSize size = getRequiredSize(file, component);

					// The group is optional and stays null when absent or empty.
					String group = getOptionalString(file, component, COMPONENT_GROUP_ID_FIELD);

					IMutableComponent.IRequiredAttributes attributes =
						IMutableComponent
							.attributesBuilder()
							.inclusionType(inclusionType)
							.required(required)
							.size(size)
							.build();

					Component cmp = p.addComponent(new ComponentKey(id, version, os, arch), attributes);
					cmp.setGroupName(group);
				}

				// зависимости связываются вторым проходом, когда все компоненты продукта уже добавлены
				for (Map<String, Object> component : components)
				{
					// The key is re-read from the same map. Example: if component A lists
					// dependency B and B appears after A in the file, a single pass would fail to
					// find B, but here both exist by now.
					id = getRequiredString(file, component, ID_FIELD);
					version = getRequiredSemanticVersion(file, component, VERSION_FIELD);
					os = getRequiredOs(file, component);
					arch = getRequiredArch(file, component);

					Optional<IComponent> oc = p.findComponent(new ComponentKey(id, version, os, arch));

					// The component was added in the first pass from this same map, so the lookup
					// is expected to succeed. checkArgument throws IllegalArgumentException if it
					// does not.
					Preconditions.checkArgument(oc.isPresent(), "Programmer error: c can not be null");

					// The dependencies key is omitted by saveMeta when a component has none, so
					// null here means no dependencies.
					List<Map<String, Object>> dependencies = getOptionalMapsList(file, component, DEPENDENCIES_LIST);

					if (dependencies != null)
					{
						for (Map<String, Object> dependency : dependencies)
						{
							String dId = getRequiredString(file, dependency, ID_FIELD);
							SemanticVersion dVersion = getRequiredSemanticVersion(file, dependency, VERSION_FIELD);
							OsType dOs = getRequiredOs(file, dependency);
							Architecture dArch = getRequiredArch(file, dependency);

							// Dependencies are resolved only within the same product. A reference
							// to a component of another product, or to an unknown key, throws
							// BrokenComponentDependencyException naming both sides.
							Optional<IComponent> odc = p.findComponent(new ComponentKey(dId, dVersion, dOs, dArch));

							if (!odc.isPresent())
							{
								throw new BrokenComponentDependencyException(id, version, dId, dVersion);
							}

							((Component) oc.get()).addDependencyIfAbsent((Component) odc.get());
						}
					}
				}
			}
		}
	}

	/**
	 * Загрузка метаинформации о реестре из файла. Выполняется так же, как {@link #loadMeta(InventoryMeta, Path)}.
	 *
	 * @param im - метаинформация реестра, которая заполняется
	 * @param file - имя файла для считывания
	 */
	@Override
	public void loadMetaUninterruptibly(InventoryMeta im, Path file)
	{
		// loadMeta contains no interruption checks, so delegating gives the same uninterruptible
		// behavior.
		loadMeta(im, file);
	}

	/**
	 * Attaches localized name, description, home-url, vendor and, for components, group-name to
	 * entities already present in the InventoryMeta, then registers the locale. Entries whose key
	 * matches no loaded entity are skipped together with everything nested in them.
	 */
	@Override
	public void loadDescriptions(InventoryMeta im, Path file, String locale)
	{
		int maxContentSize = 100 * 1000 * 1000;
		String content = readFileContent(file, maxContentSize);

		// An absent description file is not an error: the method returns without registering the
		// locale.
		if (content == null)
		{
			return;
		}

		LOGGER.debug("before parsing YAML {}", file.toString());
		Map<String, Object> map = loadAsYamlMap(content, file);
		LOGGER.debug("YAML parsed");

		// The top-level inventory-description map and its distros-description list are both
		// required.
		Map<String, Object> inventoryDescription = getRequiredMap(file, map, INVENTORY_DESCRIPTION_STRUCT);

		List<Map<String, Object>> distros = getRequiredMapsList(file, inventoryDescription, DISTROS_DESCRIPTION_LIST);

		for (Map<String, Object> distro : distros)
		{
			String id = getRequiredString(file, distro, ID_FIELD);
			SemanticVersion version = getRequiredSemanticVersion(file, distro, VERSION_FIELD);
			OsType os = getRequiredOs(file, distro);
			Architecture arch = getRequiredArch(file, distro);

			// Lookup uses the full four-part key, so a description for a different version of the
			// same distro id is ignored.
			Optional<IDistro> od = im.findDistro(new DistroKey(id, version, os, arch));

			if (od.isPresent())
			{
				Distro d = (Distro) od.get();

				// Each value may be null when the key is missing or empty. It is passed to
				// addLocalization as is.
				String name = getOptionalString(file, distro, NAME_FIELD);
				String description = getOptionalString(file, distro, "description");
				String homeUrl = getOptionalString(file, distro, "home-url");
				String vendor = getOptionalString(file, distro, "vendor");

				d.addLocalization(locale, NAME_FIELD, name);
				d.addLocalization(locale, "description", description);
				d.addLocalization(locale, "home-url", homeUrl);
				d.addLocalization(locale, "vendor", vendor);

				// Products-description is required only under distros that were found. Entries for
				// unknown distros are not checked at all.
				List<Map<String, Object>> products = getRequiredMapsList(file, distro, PRODUCTS_DESCRIPTION_LIST);

				for (Map<String, Object> product : products)
				{
					id = getRequiredString(file, product, ID_FIELD);
					version = getRequiredSemanticVersion(file, product, VERSION_FIELD);
					os = getRequiredOs(file, product);
					arch = getRequiredArch(file, product);

					// As with distros, an unmatched product is skipped along with its
					// components-description list, which is then not validated.
					Optional<IProduct> op = d.findProduct(new ProductKey(id, version, os, arch));

					if (op.isPresent())
					{
						Product p = (Product) op.get();

						name = getOptionalString(file, product, NAME_FIELD);
						description = getOptionalString(file, product, "description");
						homeUrl = getOptionalString(file, product, "home-url");
						vendor = getOptionalString(file, product, "vendor");

						p.addLocalization(locale, NAME_FIELD, name);
						p.addLocalization(locale, "description", description);
						p.addLocalization(locale, "home-url", homeUrl);
						p.addLocalization(locale, "vendor", vendor);

						List<Map<String, Object>> components = getRequiredMapsList(file, product, COMPONENTS_DESCRIPTION_LIST);

						for (Map<String, Object> component : components)
						{
							id = getRequiredString(file, component, ID_FIELD);
							version = getRequiredSemanticVersion(file, component, VERSION_FIELD);
							os = getRequiredOs(file, component);
							arch = getRequiredArch(file, component);

							Optional<IComponent> oc = p.findComponent(new ComponentKey(id, version, os, arch));

							if (oc.isPresent())
							{
								Component c = (Component) oc.get();

								name = getOptionalString(file, component, NAME_FIELD);
								description = getOptionalString(file, component, "description");
								homeUrl = getOptionalString(file, component, "home-url");
								vendor = getOptionalString(file, component, "vendor");
								// group-name is read only at component level. Distro and product
								// entries do not use it.
								String groupName = getOptionalString(file, component, "group-name");

								c.addLocalization(locale, NAME_FIELD, name);
								c.addLocalization(locale, "description", description);
								c.addLocalization(locale, "home-url", homeUrl);
								c.addLocalization(locale, "vendor", vendor);
								c.addLocalization(locale, "group-name", groupName);
							}
						}
					}
				}
			}
		}

		// The locale is registered only after the whole file has been processed. Any exception
		// above leaves it unregistered, though localizations added before the failure stay in
		// place.
		im.registerLocale(locale);
	}

	/**
	 * Загрузка описаний в реестр из файла. Выполняется так же, как
	 * {@link #loadDescriptions(InventoryMeta, Path, String)}.
	 *
	 * @param im - метаинформация реестра, которая заполняется
	 * @param file - имя файла для считывания
	 * @param lang - язык
	 */
	@Override
	public void loadDescriptionsUninterruptibly(InventoryMeta im, Path file, String lang)
	{
		// loadDescriptions has no interruption checks, so delegating gives the same behavior.
		loadDescriptions(im, file, lang);
	}

	/**
	 * Загрузка из yaml файла, содержащего атрибуты компонентов, таких как Paths, RingModules.
	 *
	 * @param im - метаинформация реестра, которая заполняется
	 * @param file - путь к файлу для чтения
	 */
	@Override
	public void loadComponentsAttributes(InventoryMeta im, Path file)
	{
		// Same 100,000,000-byte cap as the other loaders. A missing file is skipped silently.
		int maxContentSize = 100 * 1000 * 1000;
		String content = readFileContent(file, maxContentSize);

		if (content == null)
		{
			return;
		}

		LOGGER.debug("before parsing YAML {}", file.toString());
		Map<String, Object> map = loadAsYamlMap(content, file);
		LOGGER.debug("YAML parsed");

		// The top-level attributes list is required; each entry carries a component key plus
		// optional paths and ring-modules.
		List<Map<String, Object>> components = getRequiredMapsList(file, map, ATTRIBUTES_LIST);

		for (Map<String, Object> component : components)
		{
			String id = getRequiredString(file, component, ID_FIELD);
			SemanticVersion version = getRequiredSemanticVersion(file, component, VERSION_FIELD);
			OsType os = getRequiredOs(file, component);
			Architecture arch = getRequiredArch(file, component);

			ComponentKey componentKey = new ComponentKey(id, version, os, arch);

			// setPaths sends the installer id to the installer component. setRingModules always
			// searches regular components and throws IllegalStateException when none matches the
			// key.
			setPaths(file, component, im, componentKey);
			setRingModules(file, component, im, componentKey);
		}
	}

	/**
	 * Загрузка данных об атрибутах из yaml файла. Выполняется так же, как
	 * {@link #loadComponentsAttributes(InventoryMeta, Path)}.
	 *
	 * @param im - метаинформация реестра, которая заполняется
	 * @param file - путь к файлу для чтения
	 */
	@Override
	public void loadComponentsAttributesUninterruptibly(InventoryMeta im, Path file)
	{
		// loadComponentsAttributes has no interruption checks, so delegating keeps the same
		// behavior.
		loadComponentsAttributes(im, file);
	}

	/**
	 * Сохранение в файл attributes.yml специфичных данных об атрибутах - пути, ringmodules
	 *
	 * @param components - коллекция компонентов
	 * @param im - метаинформация реестра
	 */
	@Override
	public void saveComponentsAttributes(Set<IComponent> components, InventoryMeta im) throws InterruptedException
	{
		// If the thread is interrupted during the loop, the internal method returns without
		// writing. checkInterruption then clears the flag and throws InterruptedException with the
		// given message. An interrupt that arrives only after the write also throws here, even
		// though the file was written.
		saveComponentsAttributesInternal(components, im, true);
		checkInterruption(IMessagesList.Messages.componentsAttributesSaveInterrupted());
	}

	/**
	 * Сохранение в файл attributes.yml специфичных данных об атрибутах - пути, ringmodules. Не прерываемый.
	 *
	 * @param components - коллекция компонентов
	 * @param im - метаинформация реестра
	 */
	@Override
	public void saveComponentsAttributesUninterruptibly(Set<IComponent> components, InventoryMeta im)
	{
		// Passing false disables the per-component interrupt check, so the file is written
		// regardless of the interrupt flag, which is left untouched.
		saveComponentsAttributesInternal(components, im, false);
	}

	/**
	 * Сохранить метаинформацию о реестре в файл inventory.yml.
	 * @param im
	 * 	метаинформация реестра
	 */
	@Override
	public void saveMeta(InventoryMeta im)
	{
		// Builds the full distro/product/component tree with LinkedHashMap and ArrayList so the
		// YAML keeps this key order and the entity iteration order.
		LOGGER.debug("before serializing YAML inventory.yml");

		Map<String, Object> map = new LinkedHashMap<>();

		LinkedHashMap<Object, Object> inventory = new LinkedHashMap<>();
		map.put(INVENTORY_STRUCT, inventory);

		// Written as the SemanticVersion's string form, which loadMeta parses back through
		// parseFormatVersion.
		inventory.put(METADATA_FORMAT_VERSION_FIELD, im.getMetadataFormatVersion().toString());
		// The offset-date-time form is accepted by ZonedDateTime.parse in parseDate on the load
		// side.
		inventory.put(VERSION_CREATED_AT_FIELD, im.getCreatedAt().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
		inventory.put(VERSION_CREATED_BY_FIELD, im.getCreatedBy());
		// Stored with toString and not normalized, unlike the root path in inventory.loc.
		inventory.put(PRODUCTS_HOME_FIELD, im.getProductsHome().toString());

		// Features are written by getName, and loadMeta resolves each name back with
		// Feature.valueOf after upper-casing it.
		ArrayList<String> features =
			im
				.getFeatures()
				.stream()
				.map(Feature::getName)
				.collect(Collectors.toCollection(ArrayList::new));
		inventory.put(FEATURES_LIST, features);

		Optional<IInstallerComponent> inst = im.getInstallerComponent();

		// The installer block is written only when present, matching its optional read in
		// loadMeta.
		if (inst.isPresent())
		{
			Map<String, Object> i = new LinkedHashMap<>();

			i.put(VERSION_FIELD, inst.get().getVersion().toString());
			// OS names are lower-cased enum names, and parseOs upper-cases them back for valueOf.
			// Architecture names are lower-cased getName values, resolved on load through
			// Architecture.findByName.
			i.put(OS_FIELD, inst.get().getOs().name().toLowerCase());
			i.put(ARCH_FIELD, inst.get().getArch().getName().toLowerCase());

			inventory.put(INSTALLER_STRUCT, i);
		}

		List<Map<String, Object>> distros = new ArrayList<>();
		inventory.put(DISTROS_STRUCT, distros);

		for (IDistro distro : im.getDistros())
		{
			Map<String, Object> d = new LinkedHashMap<>();
			distros.add(d);

			d.put(ID_FIELD, distro.getId());
			d.put(VERSION_FIELD, distro.getVersion().toString());
			d.put(OS_FIELD, distro.getOs().name().toLowerCase());
			d.put(ARCH_FIELD, distro.getArch().getName().toLowerCase());

			// The source block is omitted when the distro has no source. The type is lower-cased
			// and later upper-cased by parseOptionalDistroSourceType.
			if (distro.getSource() != null)
			{
				Map<String, Object> s = new LinkedHashMap<>();
				s.put(TYPE_FIELD, distro.getSource().getType().toString().toLowerCase());
				s.put(PATH_FIELD, distro.getSource().getPath());

				d.put(SOURCE_STRUCT, s);
			}

			List<Map<String, Object>> products = new ArrayList<>();
			d.put(PRODUCTS_LIST, products);

			for (IProduct product : distro.getProducts())
			{
				Map<String, Object> p = new LinkedHashMap<>();
				products.add(p);

				p.put(ID_FIELD, product.getId());
				p.put(VERSION_FIELD, product.getVersion().toString());
				p.put(OS_FIELD, product.getOs().name().toLowerCase());
				p.put(ARCH_FIELD, product.getArch().getName().toLowerCase());
				p.put(COPYRIGHT_PERIOD_FIELD, CopyrightPeriod.toRangeString(product.getCopyrightPeriod()));
				p.put(OWN_SIZE_FIELD, product.getOwnSize().toString());
				// The logo key is omitted for null or empty paths. loadMeta returns null in both
				// cases, so the round trip holds.
				if (!Strings.isNullOrEmpty(product.getLogoImagePath()))
				{
					p.put(LOGO_IMAGE_PATH, product.getLogoImagePath());
				}
				p.put(INSTALLED_AT_FIELD, product.getInstalledAt().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));

				List<Map<String, Object>> components = new ArrayList<>();
				p.put(COMPONENTS_LIST, components);

				for (IComponent component : product.getComponents())
				{
					Map<String, Object> c = new LinkedHashMap<>();
					components.add(c);

					c.put(ID_FIELD, component.getId());
					c.put(VERSION_FIELD, component.getVersion().toString());
					c.put(OS_FIELD, component.getOs().name().toLowerCase());
					c.put(ARCH_FIELD, component.getArch().getName().toLowerCase());
					c.put(INCLUSION_TYPE_FIELD, component.getInclusionType().toString().toLowerCase());
					// Stored as the string "true" or "false", which getRequiredBoolean turns back
					// into the boolean with parseBoolean.
					c.put(REQUIRED_FIELD, Boolean.toString(component.isRequired()));
					c.put(SIZE_FIELD, component.getSize().toString());
					// The group key is written only when the component has a group id.
					component.getGroupId().ifPresent(gn -> c.put(COMPONENT_GROUP_ID_FIELD, gn));

					List<Map<String, Object>> dependencies = new ArrayList<>();

					// A dependency is written by its four-part key only. On load it must match a
					// component of the same product, or BrokenComponentDependencyException is
					// thrown.
					for (IComponent dep : component.getDependencies())
					{
						Map<String, Object> cd = new LinkedHashMap<>();
						dependencies.add(cd);

						cd.put(ID_FIELD, dep.getId());
						cd.put(VERSION_FIELD, dep.getVersion().toString());
						cd.put(OS_FIELD, dep.getOs().name().toLowerCase());
						cd.put(ARCH_FIELD, dep.getArch().getName().toLowerCase());
					}

					// The key is omitted for components without dependencies, and loadMeta reads a
					// missing key as an empty list.
					if (!dependencies.isEmpty())
						c.put(DEPENDENCIES_LIST, dependencies);
				}
			}
		}

		LOGGER.debug("before saving YAML inventory.yml");
		String yaml = createYaml().dump(map);
		LOGGER.debug("YAML saved");

		// save
		InventoryVersion version = im.getVersion();

		// Written to <version path>/installed/inventory.yml through saveYamlToFile, which replaces
		// the file directly rather than using TransactionalFileWriter.
		Path file = version.getPath().resolve("installed").resolve("inventory.yml");
		saveYamlToFile(yaml, file);
	}

	/**
	 * Writes description_<locale>.yml from the localizations of every distro, product and
	 * component. The entities are cast to Distro, Product and Component, so InventoryMeta must
	 * hold those concrete classes.
	 */
	@Override
	public void saveDescriptions(InventoryMeta im, String locale)
	{
		Map<String, Object> map = new LinkedHashMap<>();

		LinkedHashMap<Object, Object> inventoryDescription = new LinkedHashMap<>();

		map.put(INVENTORY_DESCRIPTION_STRUCT, inventoryDescription);

		List<Map<String, Object>> distros = new ArrayList<>();
		inventoryDescription.put(DISTROS_DESCRIPTION_LIST, distros);

		for (IDistro distro : im.getDistros())
		{
			Map<String, Object> d = new LinkedHashMap<>();
			distros.add(d);

			d.put(ID_FIELD, distro.getId());
			d.put(VERSION_FIELD, distro.getVersion().toString());
			d.put(OS_FIELD, distro.getOs().name().toLowerCase());
			d.put(ARCH_FIELD, distro.getArch().getName().toLowerCase());

			// Distro and product entries are written even when they have no text for this locale.
			// loadDescriptions requires the nested products-description and components-description
			// lists under every distro and product it finds.
			saveLocalizationAttrsForEntity(locale, d, ((Distro) distro).getLocalization());

			List<Map<String, Object>> products = new ArrayList<>();
			d.put(PRODUCTS_DESCRIPTION_LIST, products);

			for (IProduct product : distro.getProducts())
			{
				Map<String, Object> p = new LinkedHashMap<>();
				products.add(p);

				p.put(ID_FIELD, product.getId());
				p.put(VERSION_FIELD, product.getVersion().toString());
				p.put(OS_FIELD, product.getOs().name().toLowerCase());
				p.put(ARCH_FIELD, product.getArch().getName().toLowerCase());

				saveLocalizationAttrsForEntity(locale, p, ((Product) product).getLocalization());

				List<Map<String, Object>> components = new ArrayList<>();
				p.put(COMPONENTS_DESCRIPTION_LIST, components);

				for (IComponent component : product.getComponents())
				{
					Localization localization = ((Component) component).getLocalization();

					Map<String, String> lm = localization.getLocale(locale);

					// Components without any entry for this locale are left out entirely, since
					// loadDescriptions does not require them.
					if (lm != null)
					{
						Map<String, Object> c = new LinkedHashMap<>();
						components.add(c);

						c.put(ID_FIELD, component.getId());
						c.put(VERSION_FIELD, component.getVersion().toString());
						c.put(OS_FIELD, component.getOs().name().toLowerCase());
						c.put(ARCH_FIELD, component.getArch().getName().toLowerCase());

						saveLocalizationAttrsForEntity(locale, c, localization);
					}
				}
			}
		}

		LOGGER.debug("before saving YAML description_" + locale + ".yml");
		String yaml = createYaml().dump(map);
		LOGGER.debug("YAML saved");

		// save
		InventoryVersion version = im.getVersion();

		// The target is <version path>/installed/descriptions/description_<locale>.yml. Its name
		// matches the locale string passed in, for example locale "ru" gives description_ru.yml.
		Path file =
			version
				.getPath()
				.resolve("installed")
				.resolve("descriptions")
				.resolve("description_" + locale + ".yml");

		saveYamlToFile(yaml, file);
	}

	@Override
	public void saveComponentsSnapshot(Set<IComponent> components, InventoryMeta im) throws InterruptedException
	{
		// The internal method returns without writing if interrupted between components. The
		// following check converts a pending interrupt into InterruptedException and clears the
		// flag.
		saveComponentsSnapshotInternal(components, im, true);
		checkInterruption(IMessagesList.Messages.componentsSnapshotSaveInterrupted());
	}

	@Override
	public void saveComponentsSnapshotUninterruptibly(Set<IComponent> components, InventoryMeta im)
	{
		saveComponentsSnapshotInternal(components, im, false);
	}

	@Override
	public void saveInstallerComponentSnapshot(IInstallerComponent installerComponent, InventoryMeta meta)
		throws InterruptedException
	{
		// With the interruptible visitor, an interrupt during the file walk aborts the save before
		// writing. The following check then throws InterruptedException.
		saveInstallerComponentSnapshotInternal(installerComponent, meta, true);
		checkInterruption(IMessagesList.Messages.installerComponentSnapshotSaveInterrupted());
	}

	@Override
	public void saveInstallerComponentSnapshotUninterruptibly(IInstallerComponent installerComponent, InventoryMeta meta)
	{
		saveInstallerComponentSnapshotInternal(installerComponent, meta, false);
	}

	@Override
	public void saveInstallerComponentsAttributes(IInstallerComponent installerComponent, InventoryMeta meta)
		throws InterruptedException
	{
		// The internal attribute save has no interruption points, so the file is always written
		// first. Only afterwards does checkInterruption throw if the flag was set.
		saveInstallerComponentsAttributesInternal(installerComponent, meta);
		checkInterruption(IMessagesList.Messages.installerComponentsAttributesSaveInterrupted());
	}

	@Override
	public void saveInstallerComponentsAttributesUninterruptibly(IInstallerComponent installerComponent,
		InventoryMeta meta)
	{
		saveInstallerComponentsAttributesInternal(installerComponent, meta);
	}

	/**
	 * Загрузка из yaml файла, содержащего снимок текущего состояния файлов и ярлыков компонентов.
	 *
	 * @param im - метаинформация реестра, которая заполняется
	 * @param file - путь к файлу для чтения
	 */
	@Override
	public void loadComponentSnapshot(InventoryMeta im, Path file)
	{
		// Reads snapshot.yml into file metas and shortcut entries of matching containers. An entry
		// is routed to the installer component when its id is the installer id; otherwise it goes
		// to every component in the inventory with the same four-part key.
		int maxContentSize = 100 * 1000 * 1000;
		String content = readFileContent(file, maxContentSize);

		if (content == null)
		{
			return;
		}

		LOGGER.debug("before parsing YAML {}", file.toString());
		Map<String, Object> map = loadAsYamlMap(content, file);
		LOGGER.debug("YAML parsed");

		// The top-level inventory-component-files list is required when the file exists.
		List<Map<String, Object>> inventoryComponentFiles = getRequiredMapsList(file, map, INVENTORY_COMPONENT_FILES_LIST);

		for (Map<String, Object> ycomponent : inventoryComponentFiles)
		{
			String id = getRequiredString(file, ycomponent, ID_FIELD);
			SemanticVersion version = getRequiredSemanticVersion(file, ycomponent, VERSION_FIELD);
			OsType os = getRequiredOs(file, ycomponent);
			Architecture arch = getRequiredArch(file, ycomponent);

			ComponentKey componentKey = new ComponentKey(id, version, os, arch);

			final List<? extends IMutableInstalledFilesContainer> componentObjects;
			// For the installer id the target list holds zero or one element, depending on whether
			// the meta has an installer. Entries for an absent installer are parsed and then
			// dropped.
			if (id.equals(IInstallerComponent.INSTALLER_ID))
			{
				// магический id инсталлера
				componentObjects =
					im
						.getMutableInstallerComponent()
						.map(ImmutableList::of)
						.orElse(ImmutableList.of());
			}
			else
			{
				// Every component with this key receives the metadata. A component key shared by
				// several products therefore gets the same file list in each of them.
				componentObjects =
					im
						.componentsStream()
						.filter(c -> c.getKey().equals(componentKey))
						.map(IMutableComponent.class::cast)
						.collect(Collectors.toList());
			}

			// The files list is required per entry, although saved snapshots may leave it empty.
			List<Map<String, Object>> yfiles = getRequiredMapsList(file, ycomponent, FILES_LIST);

			for (Map<String, Object> yfile : yfiles)
			{
				String name = getRequiredString(file, yfile, NAME_FIELD);
				String sha1 = getRequiredString(file, yfile, SHA1_FIELD);
				FileType type = getRequiredFileType(file, yfile);
				// Read from the modifiable key. Only "true", ignoring case, gives true.
				boolean modified = getRequiredBoolean(file, yfile, MODIFIABLE_FIELD);

				// When no container matched the key, each file entry is still validated but added
				// nowhere.
				componentObjects
					.forEach(container -> container.addFileMeta(name, sha1, type, modified));
			}

			// The same lookup as above, typed as shortcut containers for the shortcut entries
			// below.
			final List<? extends IMutableShortcutsContainer> components;
			if (id.equals(IInstallerComponent.INSTALLER_ID))
			{
				// магический id инсталлера
				components =
					im
						.getMutableInstallerComponent()
						.map(ImmutableList::of)
						.orElse(ImmutableList.of());
			}
			else
			{
				components =
					im
						.componentsStream()
						.filter(c -> c.getKey().equals(componentKey))
						.map(IMutableComponent.class::cast)
						.collect(Collectors.toList());
			}

			// Shortcuts are optional here even though the save methods always write the list.
			List<Map<String, Object>> yshortcuts =
				getOptionalMapsList(file, ycomponent, SHORTCUTS_LIST);

			if (yshortcuts != null)
			{
				for (Map<String, Object> yshortcut : yshortcuts)
				{
					String knownFolder = getRequiredString(file, yshortcut, SHORTCUT_KNOWN_FOLDER);
					String relativePath = getRequiredString(file, yshortcut, SHORTCUT_PATH);

					components.forEach(container -> container.addShortcutFileMeta(knownFolder, relativePath));
				}
			}
		}
	}

	/**
	 * Загрузка из yaml файла, содержащего снимок текущего состояния файлов и ярлыков компонентов. Выполняется так же,
	 * как {@link #loadComponentSnapshot(InventoryMeta, Path)}.
	 *
	 * @param im - метаинформация реестра, которая заполняется
	 * @param file - путь к файлу для чтения
	 */
	@Override
	public void loadComponentSnapshotUninterruptibly(InventoryMeta im, Path file)
	{
		// loadComponentSnapshot has no interruption checks, so delegating keeps the same behavior.
		loadComponentSnapshot(im, file);
	}

	@Override
	public void saveProductsSnapshot(Set<IProduct> products, Path file) throws InterruptedException
	{
		// The internal method returns before writing if the visitor is interrupted. The check
		// below then throws InterruptedException and clears the flag.
		saveProductsSnapshotInternal(products, file, true);
		checkInterruption(IMessagesList.Messages.productSnapshotSaveInterrupted());
	}

	/**
	 * Сохраняет информацию о файлах продуктов и ярлыках с помощью визитора, не прерываясь.
	 * @param products
	 * 	коллекция продуктов, из которых собирается информация
	 * @param file
	 * 	файл для записи информации об элементах
	 */
	@Override
	public void saveProductsSnapshotUninterruptibly(Set<IProduct> products, Path file)
	{
		// The uninterruptible visitor never stops the walk, so the snapshot file is written for
		// every non-empty product set.
		saveProductsSnapshotInternal(products, file, false);
	}

	/**
	 * Загрузка информации о файлах продуктов и ярлыков из файла метаинформации об элементах продуктов.
	 *
	 * @param im - метаинформация реестра, которая заполняется
	 * @param file - путь к файлу для чтения
	 * @throws InventoryStructureException
	 */
	@Override
	public void loadProductsSnapshot(InventoryMeta im, Path file) throws InventoryStructureException
	{
		// Same size cap and silent skip of a missing file as the component snapshot loader.
		int maxContentSize = 100 * 1000 * 1000;
		String content = readFileContent(file, maxContentSize);

		if (content == null)
		{
			return;
		}

		LOGGER.debug("before parsing YAML {}", file.toString());
		Map<String, Object> map = loadAsYamlMap(content, file);
		LOGGER.debug("YAML parsed");

		List<Map<String, Object>> inventoryProductFiles = getRequiredMapsList(file, map, INVENTORY_PRODUCTS_FILES_LIST);

		for (Map<String, Object> yproduct : inventoryProductFiles)
		{
			String id = getRequiredString(file, yproduct, ID_FIELD);
			SemanticVersion version = getRequiredSemanticVersion(file, yproduct, VERSION_FIELD);
			OsType os = getRequiredOs(file, yproduct);
			Architecture arch = getRequiredArch(file, yproduct);

			// Products are matched on all four key parts. findAny picks one match if several
			// exist. When none matches, the entries below are validated and then discarded.
			Optional<IProduct> product = im
				.productsStream()
				.filter(p ->
					p.getId().equals(id) && p.getVersion().equals(version) && p.getOs().equals(os) && p.getArch().equals(arch))
				.findAny();

			// The files list is required for each product entry.
			List<Map<String, Object>> yfiles = getRequiredMapsList(file, yproduct, FILES_LIST);

			for (Map<String, Object> yfile : yfiles)
			{
				String name = getRequiredString(file, yfile, NAME_FIELD);
				String sha1 = getRequiredString(file, yfile, SHA1_FIELD);
				FileType type = getRequiredFileType(file, yfile);
				boolean modified = getRequiredBoolean(file, yfile, MODIFIABLE_FIELD);

				// The product is cast to IMutableProduct to record the file; the cast requires the
				// meta's products to implement it.
				product.ifPresent(p -> ((IMutableProduct) p).addFileMeta(name, sha1, type, modified));
			}

			// список ярлыков (ссылок)
			List<Map<String, Object>> yshortcuts = getOptionalMapsList(file, yproduct, SHORTCUTS_LIST);
			// Shortcuts are optional on load. Each entry needs both the known-folder and path
			// values.
			if (yshortcuts != null)
			{
				for (Map<String, Object> yshortcut : yshortcuts)
				{
					String knownFolderAbsolutePath = getRequiredString(file, yshortcut, SHORTCUT_KNOWN_FOLDER);
					String relativePath = getRequiredString(file, yshortcut, SHORTCUT_PATH);

					product.ifPresent(p ->
						((IMutableProduct) p).addShortcutFileMeta(knownFolderAbsolutePath, relativePath));
				}
			}
		}
	}

	/**
	 * Загрузка в реестр информации о файлах продуктов и ярлыков из файла метаинформации об элементах продуктов.
	 * Выполняется так же, как {@link #loadProductsSnapshot(InventoryMeta, Path)}.
	 *
	 * @param im - метаинформация реестра, которая заполняется
	 * @param file - путь к файлу для чтения
	 */
	@Override
	public void loadProductsSnapshotUninterruptibly(InventoryMeta im, Path file)
	{
		// loadProductsSnapshot has no interruption checks, so delegating keeps the same behavior.
		loadProductsSnapshot(im, file);
	}

	/**
	 * Сохраняет в файл {@code inventory-list.yml} список файлов реестра и их контрольных сумм, читаемый
	 * {@link #loadInventorySnapshot(Path, FilesSnapshot)}. Пустой список не сохраняется.
	 * @param crcs
	 * 	файлы и их контрольные суммы
	 * @param iv
	 * 	версия реестра
	 */
	@Override
	public void saveInventorySnapshot(Map<Path, String> crcs, InventoryVersion iv)
	{
		// For an empty map no file is written or replaced. A later loadInventorySnapshot on a
		// version without this file throws InventoryFileIsEmptyException.
		if (crcs.isEmpty())
		{
			return;
		}

		// The list lives at the root of the version directory, not under installed.
		Path file = iv.getPath().resolve("inventory-list.yml");

		Map<String, Object> map = new LinkedHashMap<>();

		List<Map<String, Object>> ylist = new ArrayList<>();
		map.put(INVENTORY_LIST_LIST, ylist);

		for (Map.Entry<Path, String> crc : crcs.entrySet())
		{
			Map<String, Object> yf = new LinkedHashMap<>();
			ylist.add(yf);

			// Names are stored relative to the version directory. Example: with version path
			// /inv/v and key /inv/v/installed/inventory.yml the stored name is
			// installed/inventory.yml. Keys that cannot be relativized against that path make
			// relativize throw IllegalArgumentException.
			yf.put(NAME_FIELD, iv.getPath().relativize(crc.getKey()).toString());
			yf.put(SHA1_FIELD, crc.getValue());
		}

		LOGGER.debug("before saving YAML " + file.toString());
		String yaml = createYaml().dump(map);
		LOGGER.debug("YAML saved");

		saveYamlToFile(yaml, file);
	}

	/**
	 * Загрузить снимок списка файлов реестра и их контрольных сумм.
	 * @param file
	 * 	имя файла для считывания
	 * @param snapshot
	 * 	снимок, который заполняется
	 */
	@Override
	public void loadInventorySnapshot(Path file, FilesSnapshot snapshot)
	{
		// Unlike the snapshot loaders, a missing checksum list is an error, reported as
		// InventoryFileIsEmptyException.
		int maxContentSize = 100 * 1000 * 1000;
		String content = readFileContent(file, maxContentSize);

		if (content == null)
		{
			throw new InventoryFileIsEmptyException(file);
		}

		LOGGER.debug("before parsing YAML {}", file.toString());
		Map<String, Object> map = loadAsYamlMap(content, file);
		LOGGER.debug("YAML parsed");

		// Each inventory-list entry needs a name and a sha1. Names stay the relative strings
		// written by saveInventorySnapshot.
		List<Map<String, Object>> inventoryListFiles = getRequiredMapsList(file, map, INVENTORY_LIST_LIST);

		for (Map<String, Object> yfile : inventoryListFiles)
		{
			String name = getRequiredString(file, yfile, NAME_FIELD);
			String sha1 = getRequiredString(file, yfile, SHA1_FIELD);

			// Entries are passed to the snapshot in file order. What happens for a repeated name
			// is up to FilesSnapshot.set.
			snapshot.set(name, sha1);
		}
	}

	/**
	 * Считать inventory.loc, убедиться, что он не был изменён во время чтения, иначе повторить до
	 * {@link #MAX_REPETITIONS_INVENTORY_LOCK_FILE_ATTEMPTS} раз.
	 *
	 * @param inventoryLocFile файл берётся до выполнения Normalize path
	 * @return содержимое файла inventory.loc, прочитанное без блокировки
	 * @throws InventoryLocationLockedException невозможно прочитать неизменённый файл за отведённое число попыток
	 */
	private String readInventoryLocFileContent(Path inventoryLocFile)
	{
		// One digester is reused for every attempt; it digests the whole file before and after
		// each read.
		FileDigester digester = new FileDigester();
		// Normalizing makes the exception messages and the digest reads refer to the same absolute
		// path.
		Path path = inventoryLocFile.toAbsolutePath().normalize();

		for (int i = 0; i < MAX_REPETITIONS_INVENTORY_LOCK_FILE_ATTEMPTS; ++i)
		{

			try
			{
				// If the digests before and after reading are equal, the content is taken as a
				// consistent read. Otherwise the loop sleeps and tries again.
				String oldDigest = digester.digestFile(path);
				// inventory.loc is capped at 10,000 bytes. A larger file throws
				// InventoryFileTooBigException, which is unchecked and not retried.
				String content = readFileContent(path, 10000);
				String newDigest = digester.digestFile(path);
				if (oldDigest.equals(newDigest))
				{
					// A null content, which readFileContent returns for a missing file, is
					// reported as InventoryFileIsEmptyException rather than retried.
					if (content != null)
					{
						return content;
					}

					throw new InventoryFileIsEmptyException(path);
				}
			}
			catch (AccessDeniedException e)
			{
				// при отсутствии доступа повторы не помогут
				throw new InventoryAccessDeniedException(path, e);
			}
			catch (InterruptedException e)
			{
				// The interrupt flag is restored before throwing so callers higher up can still
				// see it.
				Thread.currentThread().interrupt();
				throw new InventoryLocationReadInterruptedException(path, e);
			}
			catch (IOException e)
			{
				// Only IOException from the digester reaches this point. The inventory exceptions
				// thrown by readFileContent are unchecked and propagate without retry.
				LOGGER.debug("Cannot read inventory file " + path, e);
			}

			try
			{
				// Waits 50 ms before the next attempt, so five failed attempts spend about 250 ms
				// sleeping before giving up.
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				throw new InventoryLocationReadInterruptedException(path, e);
			}
		}

		// Reached only after every attempt either saw differing digests or hit an IOException from
		// the digester.
		throw new InventoryLocationLockedException(path);
	}

	/**
	 * Applies an optional paths list to the installer or to the first regular component with the
	 * key. When the key is absent, the target's paths are left unchanged.
	 */
	private void setPaths(Path file, Map<String, Object> component, InventoryMeta im, ComponentKey componentKey)
	{
		List<String> paths = getOptionalStringList(file, component, PATHS_LIST);
		if (paths == null)
		{
			return;
		}

		// The installer id selects the installer even when its version, os or arch differ from the
		// entry's. Every other id requires a regular component with exactly this key.
		if (!componentKey.getId().equals(IInstallerComponent.INSTALLER_ID))
		{
			Optional<IMutableComponent> compOpt =
				im
					.componentsStream()
					.filter(c -> c.getKey().equals(componentKey))
					.map(IMutableComponent.class::cast)
					.findAny();

			// A missing component throws IllegalStateException, so attributes.yml must be loaded
			// after loadMeta has created the components.
			Preconditions.checkState(compOpt.isPresent(), "Not found component, key: %s", componentKey);

			IMutableComponent comp = compOpt.get();

			// The strings were written with forward slashes by the save side and are turned into
			// paths with Paths.get.
			List<Path> resolvedPaths =
				paths
					.stream()
					.map(path -> Paths.get(path))
					.collect(Collectors.toList());

			comp.setPaths(resolvedPaths);
		}
		else
		{
			Optional<IMutableInstallerComponent> installer = im.getMutableInstallerComponent();
			Preconditions.checkState(installer.isPresent(), "Not found installer");

			List<Path> resolvedPaths = paths
				.stream()
				.map(path -> Paths.get(path))
				.collect(Collectors.toList());

			installer.get().setPaths(resolvedPaths);
		}
	}

	/**
	 * Converts ring modules to name/file maps for attributes.yml. Backslashes in the file path
	 * become forward slashes, for example dir\sub\m becomes dir/sub/m.
	 */
	private List<Map<String, Object>> convertRingModulesToMap(List<RingModuleInfo> ringModules)
	{
		List<Map<String, Object>> result = new ArrayList<>();

		for (RingModuleInfo ringModule : ringModules)
		{
			Map<String, Object> map = new LinkedHashMap<>();

			map.put(RING_MODULE_NAME, ringModule.getName());
			map.put(RING_MODULE_FILE, ringModule.getFile().toString().replace("\\", "/"));

			result.add(map);
		}

		return result;
	}

	/**
	 * Reads the name/file pairs written by convertRingModulesToMap and replaces the ring-module
	 * list of the matching regular component. An absent key leaves the component unchanged.
	 */
	private void setRingModules
		(
			Path file,
			Map<String, Object> component,
			InventoryMeta im,
			ComponentKey componentKey
		)
	{
		List<Map<String, Object>> ringModulesList = getOptionalMapsList(file, component, RING_MODULES_FIELD);

		if (ringModulesList == null)
		{
			return;
		}

		List<RingModuleInfo> ringModules = new ArrayList<>();
		for (Map<String, Object> ringModule : ringModulesList)
		{
			// The entry values are cast directly to String rather than read through the
			// getRequired helpers.
			String moduleName = (String) ringModule.get(RING_MODULE_NAME);
			String modulePathStr = (String) ringModule.get(RING_MODULE_FILE);
			Path modulePath = Paths.get(modulePathStr);

			RingModuleInfo info = new RingModuleInfo(moduleName, modulePath);
			ringModules.add(info);
		}

		Optional<IMutableComponent> compOpt =
			im
				.componentsStream()
				.filter(c -> c.getKey().equals(componentKey))
				.map(IMutableComponent.class::cast)
				.findAny();

		// A missing component throws IllegalStateException, as in setPaths. The installer id is
		// not special-cased here.
		Preconditions.checkState(compOpt.isPresent(), "Not found component, key: %s", componentKey);
		compOpt.get().setRingModules(ringModules);
	}

	/**
	 * Сохраняет yaml в файл в кодировке UTF-8.
	 * @param yaml строка, содержащая yaml
	 * @param file имя файла
	 */
	private void saveYamlToFile(String yaml, Path file)
	{
		try
		{
			// Guava Files.write replaces any existing content with the UTF-8 bytes of the YAML
			// text. AccessDeniedException is caught first because it is an IOException subclass.
			Files.write(yaml.getBytes(StandardCharsets.UTF_8), file.toFile());
		}
		catch (AccessDeniedException e)
		{
			throw new InventoryAccessDeniedException(file, e);
		}
		catch (IOException e)
		{
			throw new InventoryFileIoException(file, e);
		}
	}

	/**
	 * Читает содержимое файла в кодировке UTF-8.
	 *
	 * @param file файл для чтения
	 * @param maxSize максимально допустимый размер файла в байтах
	 * @return содержимое файла или {@code null}, если файл не существует
	 * @throws InventoryFileTooBigException если файл больше {@code maxSize}
	 * @throws InventoryFileIsEmptyException если файл пуст
	 */
	@Nullable
	private String readFileContent(Path file, int maxSize)
	{
		// Absence is signaled by null rather than an exception, so each caller decides whether a
		// missing file is an error.
		if (!java.nio.file.Files.exists(file))
		{
			return null;
		}

		try
		{
			// The size is checked before reading. Example: with maxSize 100,000,000, a file of
			// 100,000,001 bytes throws InventoryFileTooBigException without being read.
			long size = java.nio.file.Files.size(file);

			if (size > maxSize)
				throw new InventoryFileTooBigException(file, size);

			String content = Files.asCharSource(file.toFile(), StandardCharsets.UTF_8).read();

			// An existing but empty file throws, so null from this method means only that the file
			// does not exist.
			if (content.isEmpty())
			{
				throw new InventoryFileIsEmptyException(file);
			}

			return content;
		}
		catch (AccessDeniedException e)
		{
			throw new InventoryAccessDeniedException(file, e);
		}
		catch (IOException e)
		{
			throw new InventoryFileIoException(file, e);
		}
	}

	/**
	 * Copies the five known localization keys for one locale into the target map, skipping null
	 * values. Other keys in the locale map are not written.
	 */
	private void saveLocalizationAttrsForEntity
		(
			String locale,
			Map<String, Object> target,
			Localization localization
		)
	{
		Map<String, String> lm = localization.getLocale(locale);

		// Without an entry for this locale nothing is added, and the target keeps only its key
		// attributes.
		if (lm != null)
		{
			String v = lm.get(NAME_FIELD);
			if (v != null)
				target.put(NAME_FIELD, v);

			v = lm.get("description");
			if (v != null)
				target.put("description", v);

			v = lm.get("home-url");
			if (v != null)
				target.put("home-url", v);

			v = lm.get("vendor");
			if (v != null)
				target.put("vendor", v);

			v = lm.get("group-name");
			if (v != null)
				target.put("group-name", v);
		}
	}

	/**
	 * Разбирает содержимое YAML файла в словарь.
	 *
	 * @param content содержимое файла
	 * @param file файл, из которого прочитано содержимое, используется в сообщении об ошибке
	 * @return словарь первого уровня, содержащий значения атрибутов или подструктур
	 * @throws InventoryFileFormatException если содержимое не удалось разобрать
	 */
	private Map<String, Object> loadAsYamlMap(String content, Path file)
	{
		// Every failure, including a ClassCastException when the top-level YAML value is not a
		// map, is wrapped into InventoryFileFormatException with a localized message naming the
		// absolute path.
		try
		{
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) createYaml().load(content);
			return map;
		}
		catch (Exception e)
		{
			String msg = IMessagesList.Messages.invalidFileFormat(file.toAbsolutePath().normalize().toString());
			throw new InventoryFileFormatException(file, msg, e);
		}
	}

	/**
	 * Writes the installer's file list and shortcuts to <components dir>/<installer
	 * id>/snapshot.yml as a one-element inventory-component-files list. loadComponentSnapshot
	 * routes that entry back by the installer id.
	 */
	private void saveInstallerComponentSnapshotInternal(IInstallerComponent installerComponent, InventoryMeta meta, boolean interruptible)
	{
		InventoryVersion inventoryVersion = meta.getVersion();

		Path file = inventoryVersion
			.getComponentsDir()
			.resolve(installerComponent.getId())
			.resolve("snapshot.yml");

		Map<String, Object> map = new LinkedHashMap<>();
		List<Map<String, Object>> ycomponents = new ArrayList<>();
		map.put(INVENTORY_COMPONENT_FILES_LIST, ycomponents);

		Map<String, Object> yc = new LinkedHashMap<>();
		ycomponents.add(yc);

		yc.put(ID_FIELD, installerComponent.getId());
		yc.put(VERSION_FIELD, installerComponent.getVersion().toString());
		yc.put(OS_FIELD, installerComponent.getOs().name().toLowerCase());
		yc.put(ARCH_FIELD, installerComponent.getArch().getName().toLowerCase());

		List<Map<String, Object>> files = new ArrayList<>();
		yc.put(FILES_LIST, files);

		// With the interruptible visitor, an interrupt during the walk restores the flag and
		// returns before anything is written, leaving any earlier snapshot file unchanged.
		if (interruptible)
		{
			try
			{
				installerComponent.snapshotAction(new InterruptiblePersistFilesListVisitor(files));
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return;
			}
		}
		else
		{
			installerComponent.snapshotActionUninterruptibly(new UninterruptiblePersistFilesListVisitor(files));
		}

		List<Map<String, Object>> shortcuts = new ArrayList<>();
		yc.put(SHORTCUTS_LIST, shortcuts);

		// Shortcuts are collected after the files, and an empty list is still written.
		installerComponent.forEachShortcut((knownFolderName, relativePath) ->
		{
			Map<String, Object> s = new LinkedHashMap<>();
			shortcuts.add(s);

			s.put(SHORTCUT_KNOWN_FOLDER, knownFolderName);
			s.put(SHORTCUT_PATH, relativePath);
		});

		String yaml = createYaml().dump(map);
		LOGGER.trace("YAML saved: {}", file);

		saveYamlToFile(yaml, file);
	}

	/**
	 * Writes files and shortcuts for each product into one file given by the caller. An empty set
	 * writes nothing, and an interrupt during any product's walk abandons the whole file.
	 */
	private void saveProductsSnapshotInternal(Set<IProduct> products, Path file, boolean interruptible)
	{
		if (products.isEmpty())
		{
			return;
		}

		Map<String, Object> map = new LinkedHashMap<>();
		List<Map<String, Object>> yproducts = new ArrayList<>();
		map.put(INVENTORY_PRODUCTS_FILES_LIST, yproducts);

		for (IProduct p : products)
		{
			Map<String, Object> yp = new LinkedHashMap<>();
			yproducts.add(yp);

			yp.put(ID_FIELD, p.getId());
			yp.put(VERSION_FIELD, p.getVersion().toString());
			yp.put(OS_FIELD, p.getOs().name().toLowerCase());
			yp.put(ARCH_FIELD, p.getArch().getName().toLowerCase());

			List<Map<String, Object>> files = new ArrayList<>();
			yp.put(FILES_LIST, files);

			if (interruptible)
			{
				try
				{
					// The interruptible visitor checks and clears the interrupt flag before each
					// file, throwing InterruptedException when it is set.
					p.snapshotAction(new InterruptiblePersistFilesListVisitor(files));
				}
				catch (InterruptedException e)
				{
					// The flag is restored so the public wrapper's checkInterruption sees it and
					// throws.
					Thread.currentThread().interrupt();
					return;
				}
			}
			else
			{
				p.snapshotActionUninterruptibly(new UninterruptiblePersistFilesListVisitor(files));
			}

			List<Map<String, Object>> shortcuts = new ArrayList<>();
			yp.put(SHORTCUTS_LIST, shortcuts);

			// Each shortcut becomes a known-folder/path pair; loadProductsSnapshot reads both back
			// as required strings.
			p.forEachShortcut((knownFolderName, relativePath) ->
			{
				Map<String, Object> s = new LinkedHashMap<>();
				shortcuts.add(s);

				s.put(SHORTCUT_KNOWN_FOLDER, knownFolderName);
				s.put(SHORTCUT_PATH, relativePath);
			});
		}

		LOGGER.debug("before saving YAML " + file.toString());
		String yaml = createYaml().dump(map);
		LOGGER.debug("YAML saved");

		saveYamlToFile(yaml, file);
	}

	/**
	 * Writes one snapshot.yml holding an entry per component. The file's directory is named after
	 * the first component's id as returned by the set's iterator. An empty set writes nothing.
	 */
	private void saveComponentsSnapshotInternal
		(
			Set<IComponent> components,
			InventoryMeta im,
			boolean interruptible
		)
	{
		if (components.isEmpty())
		{
			return;
		}

		// выгружаем снапшот для компонентов, из первого компонента
		IComponent first = components.iterator().next();

		// найдём папку с файлами (:file)
		InventoryVersion inventoryVersion = im.getVersion();
		// The target is <components dir>/<first id>/snapshot.yml. Every component in the set is
		// written into that single file.
		Path file =
			inventoryVersion.getComponentsDir().resolve(first.getId()).resolve("snapshot.yml");

		Map<String, Object> map = new LinkedHashMap<>();
		List<Map<String, Object>> ycomponents = new ArrayList<>();
		map.put(INVENTORY_COMPONENT_FILES_LIST, ycomponents);

		for (IComponent c : components)
		{
			Map<String, Object> yc = new LinkedHashMap<>();
			ycomponents.add(yc);

			yc.put(ID_FIELD, c.getId());
			yc.put(VERSION_FIELD, c.getVersion().toString());
			yc.put(OS_FIELD, c.getOs().name().toLowerCase());
			yc.put(ARCH_FIELD, c.getArch().getName().toLowerCase());

			List<Map<String, Object>> files = new ArrayList<>();
			yc.put(FILES_LIST, files);

			// The file walk always uses the uninterruptible visitor. Interruption is checked only
			// between components, below.
			c.snapshotActionUninterruptibly(new UninterruptiblePersistFilesListVisitor(files));

			List<Map<String, Object>> shortcuts = new ArrayList<>();
			yc.put(SHORTCUTS_LIST, shortcuts);

			c.forEachShortcut((knownFolderName, relativePath) ->
			{
				Map<String, Object> s = new LinkedHashMap<>();
				shortcuts.add(s);

				s.put(SHORTCUT_KNOWN_FOLDER, knownFolderName);
				s.put(SHORTCUT_PATH, relativePath);
			});

			// An interrupt seen after any component abandons the save without writing. The flag
			// stays set for the caller's checkInterruption.
			if (interruptible && Thread.currentThread().isInterrupted())
			{
				return;
			}
		}

		LOGGER.debug("before saving YAML " + file.toString());
		String yaml = createYaml().dump(map);
		LOGGER.debug("YAML saved");

		saveYamlToFile(yaml, file);
	}

	/**
	 * Writes paths and ring modules for a set of components that share one id to <components
	 * dir>/<id>/attributes.yml. Empty paths and ring-module lists are omitted, so loading leaves
	 * those attributes unchanged.
	 */
	private void saveComponentsAttributesInternal
		(
			Set<IComponent> components,
			InventoryMeta im,
			boolean interruptible
		)
	{
		if (components.isEmpty())
		{
			return;
		}

		Set<String> ids =
			components
				.stream()
				.map(IComponent::getId)
				.collect(Collectors.toSet());

		// All components must share one id, because they go into one file under that id's
		// directory. For example, ids {a, b} throw IllegalArgumentException.
		Preconditions.checkArgument(ids.size() == 1, "Components have different ids, %s", ids);

		// выгружаем описание для компонентов, из первого компонента
		IComponent first = components.iterator().next();

		InventoryVersion inventoryVersion = im.getVersion();
		Path file =
			inventoryVersion.getComponentsDir().resolve(first.getId()).resolve("attributes.yml");

		Map<String, Object> map = new LinkedHashMap<>();
		List<Map<String, Object>> ycomponents = new ArrayList<>();
		map.put(ATTRIBUTES_LIST, ycomponents);

		for (IComponent c : components)
		{
			Map<String, Object> yc = new LinkedHashMap<>();
			ycomponents.add(yc);

			yc.put(ID_FIELD, c.getId());
			yc.put(VERSION_FIELD, c.getVersion().toString());
			yc.put(OS_FIELD, c.getOs().name().toLowerCase());
			yc.put(ARCH_FIELD, c.getArch().getName().toLowerCase());

			// The paths key is written only for non-empty lists, with backslashes replaced by
			// forward slashes.
			if (!c.getPaths().isEmpty())
			{
				List<String> yPaths =
					c
						.getPaths()
						.stream()
						.map(path -> path.toString().replace("\\", "/"))
						.collect(Collectors.toList());

				yc.put(PATHS_LIST, yPaths);
			}

			if (!c.getRingModules().isEmpty())
			{
				// Ring modules are written through convertRingModulesToMap, with the same slash
				// conversion as paths.
				yc.put(RING_MODULES_FIELD, convertRingModulesToMap(c.getRingModules()));
			}

			// As in the snapshot save, an interrupt between components abandons the file and keeps
			// the flag set.
			if (interruptible && Thread.currentThread().isInterrupted())
			{
				return;
			}
		}

		LOGGER.debug("before saving YAML " + file.toString());
		String yaml = createYaml().dump(map);
		LOGGER.debug("YAML saved");

		saveYamlToFile(yaml, file);
	}

	/**
	 * Writes the installer's attributes file with a single entry. Only paths are stored here, and
	 * no ring modules are written for the installer.
	 */
	private void saveInstallerComponentsAttributesInternal(IInstallerComponent installerComponent, InventoryMeta meta)
	{
		InventoryVersion inventoryVersion = meta.getVersion();
		Path file =
			inventoryVersion.getComponentsDir().resolve(installerComponent.getId()).resolve("attributes.yml");

		List<Map<String, Object>> ycomponents = new ArrayList<>();
		Map<String, Object> map = new LinkedHashMap<>();
		map.put(ATTRIBUTES_LIST, ycomponents);

		Map<String, Object> attrsMap = new LinkedHashMap<>();
		ycomponents.add(attrsMap);

		attrsMap.put(ID_FIELD, installerComponent.getId());
		attrsMap.put(VERSION_FIELD, installerComponent.getVersion().toString());
		attrsMap.put(OS_FIELD, installerComponent.getOs().name().toLowerCase());
		attrsMap.put(ARCH_FIELD, installerComponent.getArch().getName().toLowerCase());

		// The paths key is omitted for an empty list, so setPaths leaves the installer's paths
		// untouched on load.
		if (!installerComponent.getPaths().isEmpty())
		{
			List<String> yPaths = installerComponent
				.getPaths()
				.stream()
				.map(path -> path.toString().replace("\\", "/"))
				.collect(Collectors.toList());

			attrsMap.put(PATHS_LIST, yPaths);
		}
		String yaml = createYaml().dump(map);
		LOGGER.trace("YAML saved: {}", file);

		saveYamlToFile(yaml, file);
	}

	/**
	 * Thread.interrupted clears the flag while testing it. After this throws, the thread is no
	 * longer marked interrupted, and the InterruptedException is the only signal.
	 */
	private void checkInterruption(String message) throws InterruptedException
	{
		if (Thread.interrupted())
		{
			throw new InterruptedException(message);
		}
	}

	/**
	 * IllegalArgumentException from SemanticVersion.fromString becomes
	 * InvalidVersionFormatException carrying the bad text.
	 */
	private static SemanticVersion parseFormatVersion(String str)
	{
		try
		{
			return SemanticVersion.fromString(str);
		}
		catch (IllegalArgumentException e)
		{
			throw new InvalidVersionFormatException(str);
		}
	}

	/**
	 * Unlike parseFormatVersion, any exception from SemanticVersion.fromString propagates
	 * unwrapped.
	 */
	private static SemanticVersion parseSemanticVersion(String str)
	{
		return SemanticVersion.fromString(str);
	}

	/**
	 * ZonedDateTime.parse expects an offset or zone. Text without one throws
	 * DateTimeParseException, which becomes InvalidValueException naming the attribute.
	 */
	private static ZonedDateTime parseDate(Path file, String str, String attrName)
	{
		try
		{
			return ZonedDateTime.parse(str);
		}
		catch (DateTimeParseException e)
		{
			throw new InvalidValueException(file, attrName, str, e);
		}
	}

	/**
	 * An unknown architecture name raises AttributeDoesNotExistException carrying the unmatched
	 * text.
	 */
	private static Architecture parseArch(Path file, String str)
	{
		return
			Architecture
				.findByName(str)
				.orElseThrow(() -> new AttributeDoesNotExistException(file, str));
	}

	/**
	 * The stored lower-case enum name is upper-cased back for valueOf. Any text that does not
	 * match a constant throws InvalidValueException.
	 */
	private static OsType parseOs(Path file, String str, String attrName)
	{
		try
		{
			return OsType.valueOf(str.toUpperCase());
		}
		catch (IllegalArgumentException e)
		{
			throw new InvalidValueException(file, attrName, str, e);
		}
	}

	/**
	 * Upper-cases the lower-case type written by the snapshot visitor and maps unknown names to
	 * InvalidValueException.
	 */
	private static FileType parseFileType(Path file, String str, String attrName)
	{
		try
		{
			return FileType.valueOf(str.toUpperCase());
		}
		catch (IllegalArgumentException e)
		{
			throw new InvalidValueException(file, attrName, str, e);
		}
	}

	/**
	 * Never fails: both missing and unrecognized values give FILE, as the inline comments note.
	 */
	private static IDistroSource.SourceType parseOptionalDistroSourceType(@Nullable String str)
	{
		if (Strings.isNullOrEmpty(str))
		{
			// тип не указан - считается файлом
			return IDistroSource.SourceType.FILE;
		}

		try
		{
			return IDistroSource.SourceType.valueOf(str.toUpperCase());
		}
		catch (IllegalArgumentException e)
		{
			// неизвестный тип источника также считается файлом
			return IDistroSource.SourceType.FILE;
		}
	}

	/**
	 * Reverses the lower-casing done in saveMeta and reports unknown names as
	 * InvalidValueException.
	 */
	private static InclusionType parseRequiredInclusionType(Path file, String str, String attrName)
	{
		try
		{
			return InclusionType.valueOf(str.toUpperCase());
		}
		catch (IllegalArgumentException e)
		{
			throw new InvalidValueException(file, attrName, str, e);
		}
	}

	/**
	 * Turns the size text into a ByteSize and reports an IllegalArgumentException from
	 * ByteSize.fromString as InvalidValueException.
	 */
	private static ByteSize parseRequiredByteSize(Path file, String str, String attrName)
	{
		try
		{
			return ByteSize.fromString(str);
		}
		catch (IllegalArgumentException e)
		{
			throw new InvalidValueException(file, attrName, str, e);
		}
	}

	/**
	 * Получить обязательный атрибут, который должен быть списком
	 * @param file источник
	 * @param m словарь
	 * @param attrName имя
	 * @return список
	 * @throws AttributeDoesNotExistException
	 * @throws InvalidValueException
	 */
	private static List<Map<String, Object>> getRequiredMapsList(Path file, Map<String, Object> m, String attrName)
	{
		// A key present with no value, such as files: with nothing after it, parses to null and is
		// reported as missing, the same as an absent key.
		Object val = m.get(attrName);

		if (val == null)
		{
			throw new AttributeDoesNotExistException(file, attrName);
		}

		// Only the container type is checked. Elements are cast to maps unchecked when the caller
		// iterates.
		if (!(val instanceof List))
		{
			throw new InvalidValueException(file, attrName, val.getClass().getName());
		}

		//noinspection unchecked
		return (List<Map<String, Object>>) val;
	}

	@Nullable
	private static List<Map<String, Object>> getOptionalMapsList(Path file, Map<String, Object> m, String attrName)
	{
		// Returns null for an absent or null value so callers can tell no list apart from an empty
		// one.
		Object val = m.get(attrName);

		if (val == null)
		{
			return null;
		}

		if (!(val instanceof List))
		{
			throw new InvalidValueException(file, attrName, val.getClass().getName());
		}

		//noinspection unchecked
		return (List<Map<String, Object>>) val;
	}

	@Nullable
	private static List<String> getOptionalStringList(Path file, Map<String, Object> m, String attrName)
	{
		// Used for paths and features. Elements are not checked here, but the resolver leaves
		// plain scalars as strings.
		Object val = m.get(attrName);

		if (val == null)
		{
			return null;
		}

		if (!(val instanceof List))
		{
			throw new InvalidValueException(file, attrName, val.getClass().getName());
		}

		//noinspection unchecked
		return (List<String>) val;
	}

	@Nonnull
	private static List<String> getRequiredStringList(Path file, Map<String, Object> m, String attrName)
	{
		Object val = m.get(attrName);

		if (val == null)
		{
			throw new AttributeDoesNotExistException(file, attrName);
		}

		if (!(val instanceof List))
		{
			throw new InvalidValueException(file, attrName, val.getClass().getName());
		}

		//noinspection unchecked
		return (List<String>) val;
	}

	/**
	 * The map counterpart of getRequiredMapsList: null or absent gives
	 * AttributeDoesNotExistException, a non-map gives InvalidValueException.
	 */
	private static Map<String, Object> getRequiredMap(Path file, Map<String, Object> m, String attrName)
	{
		Object val = m.get(attrName);

		if (val == null)
		{
			throw new AttributeDoesNotExistException(file, attrName);
		}

		if (!(val instanceof Map))
		{
			throw new InvalidValueException(file, attrName, val.getClass().getName());
		}

		//noinspection unchecked
		return (Map<String, Object>) val;
	}

	/**
	 * Returns null for an absent value, which callers use for the optional installer and source
	 * blocks.
	 */
	@Nullable
	private static Map<String, Object> getOptionalMap(Path file, Map<String, Object> m, String attrName)
	{
		Object val = m.get(attrName);

		if (val == null)
		{
			return null;
		}

		if (!(val instanceof Map))
		{
			throw new InvalidValueException(file, attrName, val.getClass().getName());
		}

		//noinspection unchecked
		return (Map<String, Object>) val;
	}

	/**
	 * Reads the arch key as a non-empty string and resolves it with parseArch.
	 */
	private static Architecture getRequiredArch(Path file, Map<String, Object> m)
	{
		return parseArch(file, getRequiredString(file, m, ARCH_FIELD));
	}

	private static OsType getRequiredOs(Path file, Map<String, Object> m)
	{
		return parseOs(file, getRequiredString(file, m, OS_FIELD), OS_FIELD);
	}

	private static FileType getRequiredFileType(Path file, Map<String, Object> m)
	{
		return parseFileType(file, getRequiredString(file, m, TYPE_FIELD), TYPE_FIELD);
	}

	/**
	 * Converts the required string with Paths.get, without normalizing.
	 */
	private static Path getRequiredPath(Path file, Map<String, Object> m, String attrName)
	{
		return Paths.get(getRequiredString(file, m, attrName));
	}

	private static SemanticVersion getRequiredFormatVersion(Path file, Map<String, Object> m, String attrName)
	{
		return parseFormatVersion(getRequiredString(file, m, attrName));
	}

	private static SemanticVersion getRequiredSemanticVersion(Path file, Map<String, Object> m, String attrName)
	{
		return parseSemanticVersion(getRequiredString(file, m, attrName));
	}

	private static ZonedDateTime getRequiredDate(Path file, Map<String, Object> m, String attrName)
	{
		return parseDate(file, getRequiredString(file, m, attrName), attrName);
	}

	/**
	 * Despite the name, the feature list may be absent and then yields an empty set. The
	 * LinkedHashSet keeps file order and drops repeated names.
	 */
	private static Set<Feature> getRequiredFeatures(Path file, Map<String, Object> m)
	{
		Set<Feature> result = new LinkedHashSet<>();

		List<String> features = getOptionalStringList(file, m, FEATURES_LIST);

		if (features == null)
		{
			return result;
		}

		for (String feature : features)
		{
			try
			{
				result.add(Feature.valueOf(feature.toUpperCase()));
			}
			catch (IllegalArgumentException e)
			{
				throw new InvalidValueException(file, FEATURES_LIST, feature, e);
			}
		}

		return result;
	}

	/**
	 * Missing, empty or unrecognized type text all resolve to FILE through
	 * parseOptionalDistroSourceType.
	 */
	private static IDistroSource.SourceType getOptionalDistroSourceType(Path file, Map<String, Object> m)
	{
		return parseOptionalDistroSourceType(getOptionalString(file, m, TYPE_FIELD));
	}

	private static InclusionType getRequiredInclusionType(Path file, Map<String, Object> m)
	{
		return parseRequiredInclusionType(file, getRequiredString(file, m, INCLUSION_TYPE_FIELD), INCLUSION_TYPE_FIELD);
	}

	private static ByteSize getRequiredSize(Path file, Map<String, Object> m)
	{
		return parseRequiredByteSize(file, getRequiredString(file, m, SIZE_FIELD), SIZE_FIELD);
	}

	/**
	 * Empty strings count as missing, and non-strings such as nested maps throw
	 * InvalidValueException. The null resolver stays active, so a value written as null or ~ also
	 * reads as missing.
	 */
	private static String getRequiredString(Path file, Map<String, Object> m, String attrName)
	{
		Object val = m.get(attrName);

		if (val == null)
		{
			throw new AttributeDoesNotExistException(file, attrName);
		}

		if (!(val instanceof String))
		{
			throw new InvalidValueException(file, attrName, val.getClass().getName());
		}

		if (((String) val).isEmpty())
		{
			throw new AttributeDoesNotExistException(file, attrName);
		}

		return (String) val;
	}

	/**
	 * Parses the required text with Integer.parseInt, reporting a non-integer such as 1.0 or a
	 * value out of int range as InvalidValueException.
	 */
	private static int getRequiredInt(Path file, Map<String, Object> m, String attrName)
	{
		String s = getRequiredString(file, m, attrName);

		try
		{
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			throw new InvalidValueException(file, attrName, s, e);
		}
	}

	/**
	 * No validation beyond being a non-empty string: any text other than "true", ignoring case,
	 * gives false.
	 */
	private static boolean getRequiredBoolean(Path file, Map<String, Object> m, String attrName)
	{
		String s = getRequiredString(file, m, attrName);

		return Boolean.parseBoolean(s);
	}

	/**
	 * An empty string maps to null. This matches ConfigRepresentNull, which dumps null as an empty
	 * scalar, so a null value saved and reloaded comes back as null.
	 */
	@Nullable
	private static String getOptionalString(Path file, Map<String, Object> m, String attrName)
		throws InventoryFileFormatException
	{
		Object val = m.get(attrName);

		if (val == null)
		{
			return null;
		}

		if (!(val instanceof String))
		{
			throw new InvalidValueException(file, attrName, val.getClass().getName());
		}

		if (((String) val).isEmpty())
		{
			return null;
		}

		return (String) val;
	}

	/**
	 * SafeConstructor builds only standard YAML types, namely maps, lists and scalars, and no
	 * arbitrary Java classes. The loaders depend on getting plain maps back.
	 */
	private static Yaml createYaml()
	{
		return createYaml(new SafeConstructor());
	}

	private static Yaml createYaml(Constructor constructor)
	{
		return createYaml((BaseConstructor) constructor);
	}

	/**
	 * Block style writes nested maps and lists on separate indented lines, and plain scalar style
	 * avoids quoting where YAML allows it. The line break follows the platform, so files differ
	 * between operating systems but load on either.
	 */
	private static Yaml createYaml(BaseConstructor constructor)
	{
		DumperOptions options = new DumperOptions();

		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		options.setDefaultScalarStyle(DumperOptions.ScalarStyle.PLAIN);

		options.setPrettyFlow(true);
		options.setCanonical(false);
		options.setLineBreak(DumperOptions.LineBreak.getPlatformLineBreak());

		// Resolver's constructor registers its default implicit resolvers through
		// addImplicitResolver, so this override drops the listed tags before they are registered.
		// Example: 1.0, true and 2 load as the strings "1.0", "true" and "2" rather than a Double,
		// Boolean and Integer.
		return
			new Yaml
				(
					constructor,
					new ConfigRepresenter(),
					options,
					new Resolver()
					{
						@Override
						public void addImplicitResolver(Tag tag, Pattern regexp, String first)
						{
							// Tags not in the list, including null, are still registered, so empty
							// values and null still load as null.
							if (!NON_RESOLVED_TAGS.contains(tag.getValue()))
							{
								super.addImplicitResolver(tag, regexp, first);
							}
						}
					}
				);
	}

	/**
	 * Representer whose only change is the null representation; used for every dump in this class.
	 */
	private static final class ConfigRepresenter extends Representer
	{
		private ConfigRepresenter()
		{
			// nullRepresenter is the Representer field used for null values, replaced here so
			// nulls are dumped as empty scalars.
			this.nullRepresenter = new ConfigRepresentNull();
		}
	}

	/**
	 * Представляет значение null пустой строкой
	 */
	private static class ConfigRepresentNull implements Represent
	{
		@Override
		public Node representData(Object data)
		{
			// Emits an empty plain scalar tagged null, so a null value appears as a key with
			// nothing after it. The null resolver, which stays active, reads that back as null.
			return new ScalarNode(Tag.NULL, "", null, null, DumperOptions.ScalarStyle.PLAIN);
		}
	}

	/**
	 * Wraps the uninterruptible visitor and adds an interrupt check before each file, so a long
	 * file walk can be stopped between entries.
	 */
	private static class InterruptiblePersistFilesListVisitor implements IFileSnapshotVisitor
	{
		private final UninterruptiblePersistFilesListVisitor uninterruptibleVisitor;

		InterruptiblePersistFilesListVisitor(List<Map<String, Object>> files)
		{
			this.uninterruptibleVisitor = new UninterruptiblePersistFilesListVisitor(files);
		}

		@Override
		public void visit(String pathName, IFileMeta meta) throws InterruptedException
		{
			// Thread.interrupted clears the flag. The save methods that catch this exception
			// restore it with interrupt() before returning.
			if (Thread.interrupted())
			{
				throw new InterruptedException(IMessagesList.Messages.filesProcessingInterrupted());
			}

			// Entries already appended before the interrupt stay in the list, but the save methods
			// discard the whole map without writing.
			uninterruptibleVisitor.visit(pathName, meta);
		}
	}

	/**
	 * Appends one name/sha1/type/modifiable map per visited file to the list it was given. The
	 * load side reads these keys back as required strings.
	 */
	private static class UninterruptiblePersistFilesListVisitor
		implements IUninterruptibleFileSnapshotVisitor
	{
		private final List<Map<String, Object>> files;

		UninterruptiblePersistFilesListVisitor(List<Map<String, Object>> files)
		{
			// The target list is required because every visit appends to it.
			Preconditions.checkArgument(files != null, "files must not be null");

			this.files = files;
		}

		@Override
		public void visit(String pathName, IFileMeta meta)
		{
			Map<String, Object> f = new LinkedHashMap<>();
			files.add(f);

			f.put(NAME_FIELD, pathName);
			f.put(SHA1_FIELD, meta.getSha1());
			// The type is the lower-cased enum name, which parseFileType upper-cases back.
			// modifiable is stored as "true" or "false" text for getRequiredBoolean.
			f.put(TYPE_FIELD, meta.getType().name().toLowerCase());
			f.put(MODIFIABLE_FIELD, Boolean.toString(meta.isModifiable()));
		}
	}
}
