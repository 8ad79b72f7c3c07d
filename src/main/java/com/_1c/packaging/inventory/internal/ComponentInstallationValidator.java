/*
 * Checks whether a component may be installed into an inventory's metadata under a given product
 * and collects every problem found, not just the first, into an immutable result.
 * canInstallComponent scans the metadata once for components with the same id. From that list it
 * derives an exact duplicate, clashes between ANYARCH or ANYOS and specific variants of the same
 * version, and version conflicts that depend on the inclusion type. It separately checks the
 * target OS and architecture against the environment's rules. The result answers isInstallationOk
 * and builds a text report with one line per failed check.
 */
package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IComponentInstallationValidationResult;
import com._1c.packaging.inventory.IInstallerComponent;
import com._1c.packaging.inventory.IMutableComponent;
import com._1c.packaging.inventory.InclusionType;
import static com._1c.packaging.inventory.internal.IMessagesList.Messages;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class ComponentInstallationValidator {

  /**
   * Kept so the current machine's OS can be passed to the result and named in the wrong-OS
   * message.
   */
  private final IEnvironment env;
  /**
   * Both rules are built once from the same environment and reused for every validation.
   */
  private final TargetOsRule targetOsRule;
  private final TargetArchitectureRule targetArchitectureRule;

  ComponentInstallationValidator(IEnvironment env) {
    this.env = env;
    this.targetOsRule = new TargetOsRule(env);
    this.targetArchitectureRule = new TargetArchitectureRule(env);
  }

  IComponentInstallationValidationResult canInstallComponent(
      InventoryMeta meta,
      ProductKey productKey,
      ComponentKey componentKey,
      IMutableComponent.IRequiredAttributes attributes) {

    // The installer's own id is reserved, so any component using it is flagged whatever the other
    // checks say.
    boolean componentIdProhibited = componentKey.getId().equals(IInstallerComponent.INSTALLER_ID);

    // Gathers components with this id across all products; the checks below only narrow this list,
    // so the metadata is scanned once.
    List<IComponent> componentsWithSameId =
        meta.componentsStream()
            .filter(c -> c.getId().equals(componentKey.getId()))
            .collect(Collectors.toList());
    // A duplicate must match product, version, OS and architecture exactly; the first match found
    // is enough, since only one duplicate is reported.
    IComponent duplicate =
        componentsWithSameId.stream()
            .filter(c -> c.getProductKey().equals(productKey))
            .filter(
                c ->
                    c.getVersion().equals(componentKey.getVersion())
                        && c.getOs().equals(componentKey.getOsType())
                        && c.getArch().equals(componentKey.getArchitecture()))
            .findAny()
            .orElse(null);

    boolean wrongOs = !targetOsRule.satisfied(componentKey.getOsType());
    boolean wrongArch = !targetArchitectureRule.satisfied(componentKey.getArchitecture());

    // Matches when exactly one side is ANYARCH: an installed ANYARCH component against a specific
    // architecture being installed, or the reverse; both ANYARCH or both specific do not match.
    Predicate<IComponent> anyAndSpecArchFilter =
        c ->
            (c.getArch().equals(Architecture.ANYARCH)
                    && !componentKey.getArchitecture().equals(Architecture.ANYARCH))
                || (!c.getArch().equals(Architecture.ANYARCH)
                    && componentKey.getArchitecture().equals(Architecture.ANYARCH));

    // Only the same version is compared here, but of any product and any OS, so an ANYARCH variant
    // in another product also blocks a specific one.
    IComponent anyAndSpecArch =
        componentsWithSameId.stream()
            .filter(c -> c.getVersion().equals(componentKey.getVersion()))
            .filter(anyAndSpecArchFilter)
            .findAny()
            .orElse(null);

    // Same exactly-one-side rule as for architecture, applied to ANYOS.
    Predicate<IComponent> anyAndSpecOsFilter =
        c ->
            (c.getOs().equals(OsType.ANYOS) && !componentKey.getOsType().equals(OsType.ANYOS))
                || (!c.getOs().equals(OsType.ANYOS)
                    && componentKey.getOsType().equals(OsType.ANYOS));

    IComponent anyAndSpecOs =
        componentsWithSameId.stream()
            .filter(c -> c.getVersion().equals(componentKey.getVersion()))
            .filter(anyAndSpecOsFilter)
            .findAny()
            .orElse(null);

    List<IComponent> multiversionConflict;
    // A multiversion component coexists with other multiversion versions; it conflicts only with
    // other versions of the same product, OS and architecture that are not multiversion, e.g.
    // installing 2.0 beside a non-multiversion 1.0.
    if (attributes.getInclusionType() == InclusionType.MULTIVERSION) {
      multiversionConflict =
          componentsWithSameId.stream()
              .filter(c -> c.getProductKey().equals(productKey))
              .filter(c -> c.getOs().equals(componentKey.getOsType()))
              .filter(c -> c.getArch().equals(componentKey.getArchitecture()))
              .filter(c -> !c.getVersion().equals(componentKey.getVersion()))
              .filter(c -> c.getInclusionType() != InclusionType.MULTIVERSION)
              .collect(Collectors.toList());
    } else if (attributes.getInclusionType() == InclusionType.SINGLETON) {
      // Singleton components never report a version conflict.
      multiversionConflict = Collections.emptyList();
    } else {
      // Any other inclusion type conflicts with every other version in the same product, whatever
      // its OS, architecture or inclusion type.
      multiversionConflict =
          componentsWithSameId.stream()
              .filter(c -> c.getProductKey().equals(productKey))
              .filter(c -> !c.getVersion().equals(componentKey.getVersion()))
              .collect(Collectors.toList());
    }

    // The environment's OS is passed along only so the report can name it.
    return new ComponentInstallationValidationResultImpl(
        duplicate,
        wrongOs,
        wrongArch,
        anyAndSpecArch,
        anyAndSpecOs,
        multiversionConflict,
        componentIdProhibited,
        componentKey,
        env.getOsType());
  }

  /**
   * Immutable snapshot of one validation; each field records one check, and null or empty means
   * that check passed.
   */
  private static final class ComponentInstallationValidationResultImpl
      implements IComponentInstallationValidationResult {

    ComponentInstallationValidationResultImpl(
        @Nullable IComponent duplicate,
        boolean wrongOs,
        boolean wrongArch,
        @Nullable IComponent anyAndSpecArch,
        @Nullable IComponent anyAndSpecOs,
        List<IComponent> multiversionConflict,
        boolean componentIdProhibited,
        ComponentKey installingComponent,
        com._1c.chassis.gears.env.OsType osType) {

      this.duplicate = duplicate;
      this.wrongOs = wrongOs;
      this.wrongArch = wrongArch;
      this.anyAndSpecArch = anyAndSpecArch;
      this.anyAndSpecOs = anyAndSpecOs;
      // Stored as an immutable copy, so the list returned to callers cannot be changed.
      this.multiversionConflict = ImmutableList.copyOf(multiversionConflict);
      this.componentIdProhibited = componentIdProhibited;
      this.installingComponent = installingComponent;
      this.osType = osType;
    }

    private final IComponent duplicate;

    private final boolean wrongOs;

    private final boolean wrongArch;

    private final IComponent anyAndSpecArch;

    private final IComponent anyAndSpecOs;

    private final List<IComponent> multiversionConflict;

    private final boolean componentIdProhibited;

    private final ComponentKey installingComponent;
    /**
     * This is the environment's OS type, not the model OsType; the report converts it with
     * OsType.fromGears.
     */
    private final com._1c.chassis.gears.env.OsType osType;

    @Override
    @Nonnull
    public Optional<IComponent> getDuplicate() {
      return Optional.ofNullable(duplicate);
    }

    @Override
    public boolean isWrongOs() {
      return wrongOs;
    }

    @Override
    public boolean isWrongArch() {
      return wrongArch;
    }

    @Override
    @Nonnull
    public Optional<IComponent> getAnyAndSpecArch() {
      return Optional.ofNullable(anyAndSpecArch);
    }

    @Override
    @Nonnull
    public Optional<IComponent> getAnyAndSpecOs() {
      return Optional.ofNullable(anyAndSpecOs);
    }

    @Override
    @Nonnull
    public List<IComponent> getVersionConflictingComponents() {
      return multiversionConflict;
    }

    @Override
    public boolean isComponentIdProhibited() {
      return componentIdProhibited;
    }

    @Override
    public boolean isInstallationOk() {
      // Installation is allowed only when all seven checks pass; getTextErrorReport relies on this
      // matching its own branches.
      return duplicate == null
          && !wrongOs
          && !wrongArch
          && anyAndSpecArch == null
          && anyAndSpecOs == null
          && multiversionConflict.isEmpty()
          && !componentIdProhibited;
    }

    @Nonnull
    @Override
    public String getTextErrorReport() {
      if (this.isInstallationOk()) {
        return Messages.ok();
      }
      // Messages are added in a fixed order, one per failed check, so several problems appear
      // together.
      List<String> messages = new ArrayList<>();
      if (duplicate != null) {
        messages.add(Messages.sameComponentAlreadyInstalled(duplicate.getKey()));
      }
      if (wrongOs) {
        OsType currentOs = OsType.fromGears(osType);
        messages.add(
            Messages.cannotInstallOnOsOtherThenCurrentMachine(currentOs.getDisplayName()));
      }
      if (wrongArch) {
        messages.add(Messages.cannotInstallOnArchMismatch());
      }
      if (anyAndSpecOs != null) {
        messages.add(
            Messages.cannotInstallAnyAndSpecialOsAtOnce(anyAndSpecOs.getOs().getDisplayName()));
      }
      if (anyAndSpecArch != null) {
        messages.add(
            Messages.cannotInstallAnyAndSpecialArchAtOnce(anyAndSpecArch.getArch().getName()));
      }
      if (!multiversionConflict.isEmpty()) {
        // Conflicting keys are joined with ", ", e.g. two conflicts give "k1, k2" inside one
        // message.
        String keys =
            multiversionConflict
                .stream()
                .map(c -> c.getKey().toString())
                .collect(Collectors.joining(", "));
        messages.add(Messages.componentVersionsConflict(installingComponent, keys));
      }
      if (componentIdProhibited) {
        messages.add(Messages.componentIdProhibited(installingComponent.getId()));
      }
      // If installation is not ok but no branch added a message, the two methods disagree, and
      // this throws IllegalStateException with the result's state.
      Preconditions.checkState(!messages.isEmpty(), "Error report problem. Report state is %s", this);
      // Each message goes on its own line using the platform line separator.
      return messages.stream().collect(Collectors.joining(System.lineSeparator()));
    }

    @Override
    public String toString() {
      // Lists the overall status and the duplicate, OS, architecture and any-versus-specific
      // fields; version conflicts and id prohibition are not printed.
      final StringBuilder sb = new StringBuilder("ComponentInstallationValidationResultImpl [");
      sb.append("installationOk=[").append(this.isInstallationOk()).append(']');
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
