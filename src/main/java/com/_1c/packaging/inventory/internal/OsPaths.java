/*
 * Computes where the central inventory, the current user's inventory and the default products home
 * live. It picks a base directory from the operating system reported by the injected environment
 * and appends "1C/1CE". Linux and macOS use fixed roots or the user's home directory. Windows
 * reads its bases from environment variables through getMandatoryEnvProperty, which throws when a
 * variable is unset or empty. Any OS value other than the three handled ones ends in
 * IllegalStateException.
 */
package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.OsType;
import com._1c.packaging.inventory.InventoryCannotReadEnvironmentVariableException;
import com._1c.packaging.inventory.InventoryType;
import com.google.common.base.Strings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.annotation.Nonnull;

/**
 * Gathers OS-specific inventory and products home paths.
 *
 */
public class OsPaths {
    private final IEnvironment env;

    public OsPaths(IEnvironment env) {
        this.env = env;
    }

    @Nonnull
    public Path getCentralInventoryPath() {
        // The result is system-wide, for example /etc/1C/1CE on Linux or /Library/Application
        // Support/1C/1CE on macOS.
        return Paths.get(getProgramDataPath()).resolve("1C").resolve("1CE");
    }

    @Nonnull
    public Path getCurrentUserInventoryPath() {
        Path p = Paths.get(getApplicationDataStorePath());
        // Linux uses a hidden ".1C" directory inside the home directory, for example ~/.1C/1CE,
        // while Windows and macOS use a visible "1C" folder.
        p = env.getOsType() == OsType.LINUX ? p.resolve(".1C") : p.resolve("1C");
        return p.resolve("1CE");
    }

    @Nonnull
    public Path getDefaultProductsHomePath(InventoryType type) {
        String base;
        // USER maps to a per-user base and CENTRAL to the system-wide program files root. For
        // example, CENTRAL on Linux gives /opt/1C/1CE, and USER on macOS gives
        // <home>/Applications/1C/1CE.
        switch (type) {
            case USER:
                base = getUserProductsHomePath();
                break;
            case CENTRAL:
                base = getProgramFilesPath();
                break;
            default:
                throw new IllegalStateException("InventoryType enum was extended but this switch was not");
        }
        return Paths.get(base).resolve("1C").resolve("1CE");
    }

    @Nonnull
    private String getProgramDataPath() {
        OsType os = env.getOsType();
        switch (os) {
        case LINUX:
            return "/etc";
        case WINDOWS:
            return getMandatoryEnvProperty("ProgramData");
        case MAC_OS:
            return "/Library/Application Support";
        default:
            throw new IllegalStateException("Unknown OS");
        }
    }

    @Nonnull
    private String getProgramFilesPath() {
        OsType os = env.getOsType();
        switch (os) {
        case LINUX:
            return "/opt";
        case WINDOWS:
            return getMandatoryEnvProperty("ProgramFiles");
        case MAC_OS:
            return "/Applications";
        default:
            throw new IllegalStateException("Unknown OS");
        }
    }

    @Nonnull
    private String getUserProductsHomePath() {
        OsType os = env.getOsType();
        switch (os) {
        case LINUX:
            return getUserHome();
        case WINDOWS:
            return getMandatoryEnvProperty("LOCALAPPDATA");
        case MAC_OS:
            return getUserHome() + "/Applications";
        default:
            throw new IllegalStateException("Unknown OS");
        }
    }

    @Nonnull
    private String getApplicationDataStorePath() {
        OsType os = env.getOsType();
        switch (os) {
        case LINUX:
            return getUserHome();
        case WINDOWS:
            return getMandatoryEnvProperty("LOCALAPPDATA");
        case MAC_OS:
            return getUserHome() + "/Library/Application Support";
        default:
            throw new IllegalStateException("Unknown OS");
        }
    }

    @Nonnull
    private String getUserHome() {
        // The property is read inside doPrivileged so the lookup runs with this class's own
        // permissions when a security manager is active.
        return AccessController.doPrivileged((PrivilegedAction<String>)() -> System.getProperty("user.home"));
    }

    @Nonnull
    private String getMandatoryEnvProperty(String name) {
        // The environment lookup is also wrapped in doPrivileged, for the same reason as
        // getUserHome.
        String v = AccessController.doPrivileged((PrivilegedAction<String>)() -> env.getEnv(name));
        // An empty value is rejected just like a missing one, so callers never build paths on an
        // empty base.
        if (Strings.isNullOrEmpty(v)) {
            throw new InventoryCannotReadEnvironmentVariableException(name);
        }
        return v;
    }

}
