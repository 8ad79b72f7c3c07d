/*
 * Stand-in for com._1c.chassis.gears, the maker's utility library, which no registry serves:
 * only the members the inventory library calls.
 */
package com._1c.chassis.gears.env;

/**
 * Processor architecture of a machine's operating system.
 */
public enum OsArchitecture
{
    X86,
    X86_64
}
