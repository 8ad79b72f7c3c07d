package com._1c.packaging.inventory;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.OsArchitecture;
import com._1c.chassis.gears.env.OsType;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * The caller's environment in tests: a machine whose folders all lie in a temporary folder.
 */
final class TestEnvironment implements IEnvironment {

    private final OsType os;
    private final OsArchitecture arch;
    /**
     * Package-private and mutable so that tests can add or override variables. getEnv gives null
     * for any name not put here.
     */
    final Map<String, String> vars = new HashMap<>();

    TestEnvironment(OsType os, OsArchitecture arch) {
        this.os = os;
        this.arch = arch;
    }

    /**
     * A 64-bit Windows with {@code ProgramData}, {@code ProgramFiles} and {@code LOCALAPPDATA} under {@code dir}.
     */
    static TestEnvironment windows(Path dir) {
        return windows(dir, OsArchitecture.X86_64);
    }

    /**
     * Only ProgramData, ProgramFiles and LOCALAPPDATA are set, each to a folder under dir. Every
     * other variable reads as null.
     */
    static TestEnvironment windows(Path dir, OsArchitecture arch) {
        TestEnvironment env = new TestEnvironment(OsType.WINDOWS, arch);
        env.vars.put("ProgramData", dir.resolve("ProgramData").toString());
        env.vars.put("ProgramFiles", dir.resolve("ProgramFiles").toString());
        env.vars.put("LOCALAPPDATA", dir.resolve("LocalAppData").toString());
        return env;
    }

    @Override
    public OsType getOsType() {
        return os;
    }

    @Override
    public OsArchitecture getOsArchitecture() {
        return arch;
    }

    @Override
    public String getEnv(String name) {
        return vars.get(name);
    }
}
