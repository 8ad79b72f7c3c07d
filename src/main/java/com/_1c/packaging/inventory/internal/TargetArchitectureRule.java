/*
 * Decides whether a package built for a given architecture may be installed on the current
 * machine, reading the OS architecture from the environment on each call.
 */
package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.packaging.model.shared.Architecture;

import static com.google.common.base.Preconditions.checkArgument;

final class TargetArchitectureRule {
    private final IEnvironment env;

    TargetArchitectureRule(IEnvironment env) {
        checkArgument(env != null, "env must not be null");

        this.env = env;
    }

    /**
     * ANYARCH passes without asking the environment; on an x86_64 host every architecture passes;
     * on any other host only an exact match passes.
     */
    boolean satisfied(Architecture archToInstall) {
        checkArgument(archToInstall != null, "archToInstall must not be null");

        if (archToInstall == Architecture.ANYARCH) {
            return true;
        }

        Architecture osArch = Architecture.fromGears(env.getOsArchitecture());

        if (osArch == Architecture.X86_64) {
            // An x86_64 OS accepts any architecture
            return true;
        }

        return archToInstall == osArch;
    }
}
