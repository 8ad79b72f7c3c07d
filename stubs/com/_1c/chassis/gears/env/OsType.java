/*
 * Stand-in for com._1c.chassis.gears, the maker's utility library, which no registry serves:
 * only the members the inventory library calls.
 */
package com._1c.chassis.gears.env;

/**
 * Operating system of a machine.
 */
public enum OsType
{
    WINDOWS,
    LINUX,
    MAC_OS
}
