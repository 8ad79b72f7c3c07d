/*
 * Decides whether a package for a given OS type may be installed on the current machine.
 */
package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.packaging.model.shared.OsType;

import static com.google.common.base.Preconditions.checkArgument;

final class TargetOsRule {
    private final IEnvironment environment;

    TargetOsRule(IEnvironment environment) {
        checkArgument(environment != null, "environment must not be null");

        this.environment = environment;
    }

    /**
     * ANYOS passes at once; otherwise the environment's OS type is converted to the model type and
     * must equal the requested one.
     */
    boolean satisfied(OsType osToInstall) {
        checkArgument(osToInstall != null, "osToInstall must not be null");

        if (osToInstall == OsType.ANYOS) {
            return true;
        }

        OsType currentOs = OsType.fromGears(environment.getOsType());

        return currentOs == osToInstall;
    }
}
