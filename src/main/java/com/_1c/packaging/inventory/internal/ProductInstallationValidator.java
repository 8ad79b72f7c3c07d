/*
 * Checks whether a product key can be added to the inventory and packs the findings into a result
 * object. canInstallProduct first gathers the inventory products that share the key's id. From
 * those it looks for an exact duplicate in the same distro, asks the OS and architecture rules
 * about the current machine, and looks for a same-version product whose architecture or OS clashes
 * with the key, one side being "any" and the other specific. The nested result keeps these five
 * findings, reports success only when none is set, and builds a multi-line error text from them.
 */
package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.packaging.inventory.IMutableProduct;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.inventory.IProductInstallationValidationResult;
import static com._1c.packaging.inventory.internal.IMessagesList.Messages;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkState;
import static java.lang.System.lineSeparator;
import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;

/**
 * Both rules are built once from the same environment, so every validation asks about the same
 * machine.
 */
class ProductInstallationValidator {
    private final IEnvironment env;
    private final TargetOsRule targetOsRule;
    private final TargetArchitectureRule targetArchitectureRule;

    ProductInstallationValidator(IEnvironment env) {
        this.env = env;
        targetOsRule = new TargetOsRule(env);
        targetArchitectureRule = new TargetArchitectureRule(env);
    }


    /**
     * Conflicts are not thrown; they are recorded in the returned result, which callers check
     * through isInstallationOk or the text report.
     */
    IProductInstallationValidationResult canInstallProduct(
            InventoryMeta meta, DistroKey distroKey, ProductKey productKey, IMutableProduct.IRequiredAttributes attributes
    ) {
        // Narrowing to the key's id first lets the three searches below share one small list; an
        // empty list leaves the duplicate and both clash findings null.
        List<IProduct> productsWithSameId = meta.productsStream()
                .filter(p -> p.getId().equals(productKey.getId()))
                .collect(toList());

        // A duplicate must match the distro and all of version, OS and architecture; a product
        // that differs only in distro is not a duplicate.
        IProduct duplicate = productsWithSameId.stream()
                .filter(p -> p.getDistroKey().equals(distroKey))
                .filter(p -> p.getVersion().equals(productKey.getVersion())
                        && p.getOs().equals(productKey.getOsType())
                        && p.getArch().equals(productKey.getArchitecture()))
                .findAny()
                .orElse(null);

        // These two flags depend only on the key and the machine, not on what is already
        // installed.
        boolean wrongOs = !targetOsRule.satisfied(productKey.getOsType());
        boolean wrongArch = !targetArchitectureRule.satisfied(productKey.getArchitecture());

        // True when exactly one side is ANYARCH, e.g. an installed ANYARCH product against key
        // X86_64, or an installed X86_64 product against key ANYARCH; two ANYARCH values or two
        // specific values never match here.
        Predicate<IProduct> anyAndSpecArchFilter = p -> (p.getArch().equals(Architecture.ANYARCH) && !productKey.getArchitecture().equals(Architecture.ANYARCH)
                || (!p.getArch().equals(Architecture.ANYARCH) && productKey.getArchitecture().equals(Architecture.ANYARCH))
        );

        // Unlike the duplicate search, this one ignores the distro, so a same-version product from
        // any distro can block the install.
        IProduct anyAndSpecArch = productsWithSameId.stream()
                .filter(p -> p.getVersion().equals(productKey.getVersion()))
                .filter(anyAndSpecArchFilter)
                .findAny()
                .orElse(null);

        // Same exactly-one-is-ANYOS test as the architecture predicate, applied to OS types.
        Predicate<IProduct> anyAndSpecOsFilter = p -> (p.getOs().equals(OsType.ANYOS) && !productKey.getOsType().equals(OsType.ANYOS)
                || (!p.getOs().equals(OsType.ANYOS) && productKey.getOsType().equals(OsType.ANYOS))
        );

        IProduct anyAndSpecOs = productsWithSameId.stream()
                .filter(p -> p.getVersion().equals(productKey.getVersion()))
                .filter(anyAndSpecOsFilter)
                .findAny()
                .orElse(null);

        // The machine's OS type is passed along only to word the wrong-OS message.
        return new ProductInstallationValidationResultImpl(
                duplicate,
                wrongOs,
                wrongArch,
                anyAndSpecArch,
                anyAndSpecOs,
                env.getOsType()
        );
    }

    /**
     * Immutable snapshot of the findings; the three product fields are null when nothing was found
     * and are exposed as Optionals.
     */
    private static final class ProductInstallationValidationResultImpl implements IProductInstallationValidationResult {
        private final IProduct duplicate;
        private final boolean wrongOs;
        private final boolean wrongArch;
        private final IProduct anyAndSpecArch;
        private final IProduct anyAndSpecOs;
        private final com._1c.chassis.gears.env.OsType osType;

        ProductInstallationValidationResultImpl(
                @Nullable IProduct duplicate,
                boolean wrongOs,
                boolean wrongArch,
                @Nullable IProduct anyAndSpecArch,
                @Nullable IProduct anyAndSpecOs,
                com._1c.chassis.gears.env.OsType osType
        ) {
            this.duplicate = duplicate;
            this.wrongOs = wrongOs;
            this.wrongArch = wrongArch;
            this.anyAndSpecArch = anyAndSpecArch;
            this.anyAndSpecOs = anyAndSpecOs;
            this.osType = osType;
        }

        @Nonnull
        @Override
        public Optional<IProduct> getDuplicate() {
            return ofNullable(duplicate);
        }

        @Override
        public boolean isWrongOs() {
            return wrongOs;
        }

        @Override
        public boolean isWrongArch() {
            return wrongArch;
        }

        @Nonnull
        @Override
        public Optional<IProduct> getAnyAndSpecArch() {
            return ofNullable(anyAndSpecArch);
        }

        @Nonnull
        @Override
        public Optional<IProduct> getAnyAndSpecOs() {
            return ofNullable(anyAndSpecOs);
        }

        @Override
        public boolean isInstallationOk() {
            // All five findings must be clear; e.g. a key with the right OS and architecture still
            // fails if a same-version ANYARCH product is installed.
            return duplicate == null && !wrongOs && !wrongArch && anyAndSpecArch == null && anyAndSpecOs == null;
        }

        @Nonnull
        @Override
        public String getTextErrorReport() {
            // When nothing failed, only the ok message is returned and no list is built.
            if (isInstallationOk()) {
                return Messages.ok();
            }

            List<String> messages = new ArrayList<>();

            if (duplicate != null) {
                messages.add(Messages.sameProductAlreadyInstalled(duplicate.getKey()));
            }

            if (wrongOs) {
                // Converts the environment's OS type to the model's OsType to get a display name
                // for the message.
                OsType currentOs = OsType.fromGears(osType);
                messages.add(Messages.cannotInstallOnOsOtherThenCurrentMachine(currentOs.getDisplayName()));
            }

            if (wrongArch) {
                messages.add(Messages.cannotInstallOnArchMismatch());
            }

            if (anyAndSpecOs != null) {
                messages.add(Messages.cannotInstallAnyAndSpecialOsAtOnce(anyAndSpecOs.getOs().getDisplayName()));
            }

            if (anyAndSpecArch != null) {
                messages.add(Messages.cannotInstallAnyAndSpecialArchAtOnce(anyAndSpecArch.getArch().getName()));
            }


            // Since isInstallationOk returned false, at least one of the five checks above must
            // have added a message; this state check guards that link between the two methods.
            checkState(!messages.isEmpty(), "Error report problem. Report state is %s", this);

            // Messages come in a fixed order (duplicate, OS, architecture, then the OS clash and
            // the architecture clash), one per line, joined with the platform line separator.
            return messages.stream().collect(joining(lineSeparator()));
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("ProductInstallationValidationResultImpl [");
            sb.append("installationOk=[").append(isInstallationOk()).append(']');
            sb.append(", duplicate=[").append(duplicate).append(']');
            sb.append(", wrongOs=[").append(wrongOs).append(']');
            sb.append(", wrongArch=[").append(wrongArch).append(']');
            sb.append(", anyAndSpecArch=[").append(anyAndSpecArch).append(']');
            sb.append(", anyAndSpecOs=[").append(anyAndSpecOs).append(']');
            sb.append(']');
            return sb.toString();
        }
    }
}
