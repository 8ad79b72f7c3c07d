/*
 * Decides whether an installer component identified by a ComponentKey can be installed on the
 * current machine. The constructor builds an OS rule and an architecture rule from one
 * environment, and canInstallInstallerComponent checks the key against both. It also looks up any
 * installer component already recorded in the inventory meta. The outcome is returned as an
 * immutable result object that derives an overall verdict and a line-separated error report from
 * three findings: duplicate, wrong OS and wrong architecture.
 */
package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.OsType;
import com._1c.packaging.inventory.IInstallerComponent;
import com._1c.packaging.inventory.IInstallerComponentInstallationValidationResult;
import com._1c.packaging.model.shared.ComponentKey;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class InstallerComponentInstallationValidator
{
    private final IEnvironment env;
    private final TargetOsRule targetOsRule;
    private final TargetArchitectureRule targetArchitectureRule;


    InstallerComponentInstallationValidator(final IEnvironment env)
    {
        // Both rules are built from this same environment, so OS and architecture checks and the
        // OS named in the report all describe one machine.
        this.env = env;

        this.targetOsRule = new TargetOsRule(this.env);
        this.targetArchitectureRule = new TargetArchitectureRule(this.env);
    }


    IInstallerComponentInstallationValidationResult canInstallInstallerComponent(final InventoryMeta meta,
                                                                                 final ComponentKey componentKey)
    {
        // Only keys whose id equals the installer id are accepted; any other id fails with an
        // IllegalStateException before the inventory or rules are consulted.
        Preconditions.checkState(componentKey
            .getId()
            .equals(IInstallerComponent.INSTALLER_ID), "invalid installerId: %s", componentKey.getId());

        // Any installer component already in the meta counts as a duplicate, whatever its key, so
        // a second installer can never pass validation.
        final IInstallerComponent duplicate = meta
            .getInstallerComponent()
            .orElse(null);
        final boolean wrongOs = !this.targetOsRule.satisfied(componentKey.getOsType());
        final boolean wrongArch = !this.targetArchitectureRule.satisfied(componentKey.getArchitecture());

        // The environment's OS type is carried into the result only so the error report can name
        // the current OS.
        return new InstallerComponentInstallationValidationResultImpl(duplicate,
                                                                      wrongOs,
                                                                      wrongArch,
                                                                      env.getOsType());
    }


    private static final class InstallerComponentInstallationValidationResultImpl
        implements IInstallerComponentInstallationValidationResult
    {
        /**
         * Null means no installer component is already installed.
         */
        private final IInstallerComponent duplicate;
        private final boolean wrongOs;
        private final boolean wrongArch;
        private final OsType osType;


        InstallerComponentInstallationValidationResultImpl(@Nullable final IInstallerComponent duplicate,
                                                           final boolean wrongOs,
                                                           final boolean wrongArch, final OsType osType)
        {
            this.duplicate = duplicate;
            this.wrongOs = wrongOs;
            this.wrongArch = wrongArch;
            this.osType = osType;
        }


        @Override
        @Nonnull
        public Optional<IInstallerComponent> getDuplicate()
        {
            return Optional.ofNullable(this.duplicate);
        }


        @Override
        public boolean isWrongOs()
        {
            return this.wrongOs;
        }


        @Override
        public boolean isWrongArch()
        {
            return this.wrongArch;
        }


        @Override
        public boolean isInstallationOk()
        {
            // Installation is acceptable only when all three findings are clear, e.g. no duplicate
            // but wrongArch true gives false.
            return this.duplicate == null && !this.wrongOs && !this.wrongArch;
        }


        @Override
        @Nonnull
        public String getTextErrorReport()
        {
            if (isInstallationOk())
                return IMessagesList.Messages.ok();
            else
            {
                // Messages are gathered in a fixed order: duplicate, then OS, then architecture.
                final List<String> messages = new ArrayList<String>();
                if (this.duplicate != null)
                    messages.add(IMessagesList.Messages.sameComponentAlreadyInstalled(this.duplicate.getKey()));
                if (this.wrongOs)
                {
                    // The environment's OS type is converted to the model's OsType to obtain a
                    // display name for the message.
                    final com._1c.packaging.model.shared.OsType currentOs = com._1c.packaging.model.shared.OsType.fromGears(
                        this.osType);
                    messages.add(IMessagesList.Messages.cannotInstallOnOsOtherThenCurrentMachine(currentOs.getDisplayName()));
                }
                if (this.wrongArch)
                    messages.add(IMessagesList.Messages.cannotInstallOnArchMismatch());

                // Because isInstallationOk was false, at least one finding is set, so an empty
                // list would mean the report and the verdict disagree.
                Preconditions.checkState(!messages.isEmpty(), "Error report problem. Report state is %s", this);

                // A duplicate plus an architecture mismatch yields two lines joined by the
                // platform line separator.
                return messages
                    .stream()
                    .collect(Collectors.joining(System.lineSeparator()));
            }
        }


        @Override
        public String toString()
        {
            // The stored OS type is not printed; only the verdict and the three findings appear.
            final StringBuilder sb = new StringBuilder("InstallerComponentInstallationValidationResultImpl [");
            sb.append("installationOk=[")
                .append(isInstallationOk())
                .append(']');
            sb
                .append(", duplicate=[")
                .append(this.duplicate)
                .append(']');
            sb
                .append(", wrongOs=[")
                .append(this.wrongOs)
                .append(']');
            sb
                .append(", wrongArch=[")
                .append(this.wrongArch)
                .append(']');
            sb.append(']');
            return sb.toString();
        }
    }
}
