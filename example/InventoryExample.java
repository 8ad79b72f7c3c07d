/*
 * Drives the packaging inventory API end to end from one main method. An inline environment maps
 * every environment variable into the target folder, the factory opens the central inventory
 * there, and every change happens while the inventory lock is held. A new version is derived from
 * the current one, filled through its mutable metadata (locale, distribution, product, component,
 * file checksum), and committed before the lock is released in a finally block. The read-back pass
 * then loads component snapshots and walks distributions, products and components, printing each
 * one with a state check of its files.
 */
import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.digest.FileDigester;
import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.OsArchitecture;
import com._1c.chassis.gears.env.OsType;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.inventory.Feature;
import com._1c.packaging.inventory.FileType;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IInventory;
import com._1c.packaging.inventory.IInventoryMeta;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.inventory.IMutableComponent;
import com._1c.packaging.inventory.IMutableDistro;
import com._1c.packaging.inventory.IMutableInventoryMeta;
import com._1c.packaging.inventory.IMutableProduct;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.inventory.InclusionType;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.inventory.InventoryFactory;
import com._1c.packaging.inventory.StateCheckReport;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.Set;

/**
 * An installer's use of the inventory: records a distribution with a product and a component
 * with one file in a new version of the inventory kept in the folder given as the argument,
 * then reads the current version back. Each run makes the next version.
 */
public class InventoryExample {

    /**
     * args[0] must be present, or the array access throws before anything is written. The path is
     * made absolute so the environment values and the inventory location built from it do not
     * depend on the working directory.
     */
    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(args[0]).toAbsolutePath();

        // The caller describes the machine. This one plays a 64-bit Windows whose ProgramData,
        // ProgramFiles and LOCALAPPDATA lie in the given folder, so that the example writes nowhere else.
        IEnvironment env = new IEnvironment() {
            @Override
            public OsType getOsType() {
                return OsType.WINDOWS;
            }

            @Override
            public OsArchitecture getOsArchitecture() {
                return OsArchitecture.X86_64;
            }

            @Override
            public String getEnv(String name) {
                // Every variable name maps to a subfolder of the same name, so LOCALAPPDATA
                // becomes dir/LOCALAPPDATA, and no variable is ever reported as unset.
                return dir.resolve(name).toString();
            }
        };
        IInventory inventory = new InventoryFactory(env).createCentralInventoryAtSpecifiedLocation(dir);

        SemanticVersion version = SemanticVersion.fromString("8.3.24");
        // Written fully qualified because the environment OsType imported above has the same
        // simple name.
        com._1c.packaging.model.shared.OsType os = com._1c.packaging.model.shared.OsType.WINDOWS;
        // The three keys share version, OS and architecture, and only their names differ.
        DistroKey distroKey = new DistroKey("example-distro", version, os, Architecture.X86_64);
        ProductKey productKey = new ProductKey("example-product", version, os, Architecture.X86_64);
        ComponentKey componentKey = new ComponentKey("example-component", version, os, Architecture.X86_64);
        Set<Feature> features = EnumSet.of(Feature.FILES);

        // The lock is taken before the try, so unlock in finally runs only once the lock is held.
        // An exception inside the try skips the commit but still releases the lock.
        inventory.lock();
        try {
            // The new version starts from the current version, with the FILES feature enabled.
            IMutableInventoryMeta meta =
                    inventory.createNewVersion(inventory.getCurrentVersion(), features).getMutableMetadata();
            // The locale is registered before any setNameLocalization call below uses "en".
            meta.registerLocale("en");

            IMutableDistro distro = meta.installDistroIfAbsent(distroKey);
            distro.setNameLocalization("en", "Example distribution");
            IMutableProduct product = distro.installProductIfAbsent(productKey, IMutableProduct.attributesBuilder()
                    .copyrightPeriod("1996-2024")
                    .ownSize("1 MB")
                    .build());
            product.setNameLocalization("en", "Example product");
            IMutableComponent component = product.installComponentIfAbsent(componentKey,
                    IMutableComponent.attributesBuilder()
                            .inclusionType(InclusionType.GENERAL)
                            .required(true)
                            .size(ByteSize.fromString("4 KB"))
                            .build());

            // The installer puts the component's file in place and records its checksum.
            Path file = InstalledFilesLayout.getComponentDir(meta.view().getProductsHome(), componentKey)
                    .resolve("bin/readme.txt");
            // Parent directories are created first, because Files.writeString throws if bin does
            // not exist yet.
            Files.createDirectories(file.getParent());
            Files.writeString(file, "installed by the inventory example\n");
            // The recorded relative path must match the one resolved against the component
            // directory above. The digest is taken from the bytes just written, which are what the
            // later state check compares against.
            component.addFileMeta("bin/readme.txt", new FileDigester().digestFile(file), FileType.NONEXECUTABLE, false);

            // The commit runs only if every step above finished without throwing.
            inventory.commitNewVersion();
        } finally {
            inventory.unlock();
        }

        // Read after the lock is released, so this is the version just committed.
        IInventoryVersion current = inventory.getCurrentVersion();
        // Snapshots are loaded before the snapshotActionUninterruptibly calls on each component
        // below.
        current.loadComponentSnapshots();
        IInventoryMeta meta = current.getMetadata("en");
        // The count of stored versions grows by one on each run.
        System.out.println("Inventory " + dir + ", version " + current.getVersion() + " of "
                + inventory.getVersions().size() + ", features " + meta.getFeatures());
        System.out.println("Products home: " + meta.getProductsHome());
        meta.distrosStream().forEach(d -> {
            System.out.println("Distribution " + d.getKey() + " \"" + d.getName("en") + "\"");
            for (IProduct p : d.getProducts()) {
                System.out.println("  Product " + p.getKey() + " \"" + p.getName("en") + "\", copyright "
                        + com._1c.packaging.model.shared.CopyrightPeriod.toRangeString(p.getCopyrightPeriod())
                        + ", size " + p.getOwnSize() + ", installed at " + p.getInstalledAt());
                for (IComponent c : p.getComponents()) {
                    // The report is passed to the snapshot as its action, then asked whether every
                    // recorded file still matched.
                    StateCheckReport report = new StateCheckReport(c);
                    c.snapshotActionUninterruptibly(report);
                    System.out.println("    Component " + c.getKey() + ", " + c.getInclusionType()
                            + ", size " + c.getSize() + ", files unchanged: " + report.isAllFilesOk());
                    // A second pass over the same snapshot prints the recorded SHA-1 of each file
                    // path.
                    c.snapshotActionUninterruptibly((path, fileMeta) ->
                            System.out.println("      " + path + " sha1 " + fileMeta.getSha1()));
                }
            }
        });
    }
}
