/*
 * Exception for a component in the inventory whose declared dependency is not present. It records
 * the dependent component's id and version and the missing dependency's id and version. All four
 * values build the localized message and are exposed through getters, so callers can report or act
 * on the broken link.
 */
package com._1c.packaging.inventory;

import com._1c.chassis.gears.versions.SemanticVersion;

import javax.annotation.Nonnull;

/**
 * An inventory contains a component and it is mentioned that this component depends on another component which is absent.
 */
public class BrokenComponentDependencyException extends InventoryStructureException
{
    private final String componentId;
    private final SemanticVersion componentVersion;
    /**
     * The dependency id and version name the component that was not found, not the component that
     * declared it.
     */
    private final String dependencyId;
    private final SemanticVersion dependencyVersion;

    public BrokenComponentDependencyException(String componentId, SemanticVersion componentVersion,
            String dependencyId, SemanticVersion dependencyVersion)
    {
        super(IMessagesList.Messages.brokenComponentDependency(componentId, componentVersion, dependencyId,
                dependencyVersion));

        this.componentId = componentId;
        this.componentVersion = componentVersion;
        this.dependencyId = dependencyId;
        this.dependencyVersion = dependencyVersion;
    }

    @Nonnull
    public String getComponentId()
    {
        return componentId;
    }

    @Nonnull
    public SemanticVersion getComponentVersion()
    {
        return componentVersion;
    }

    @Nonnull
    public String getDependencyId()
    {
        return dependencyId;
    }

    @Nonnull
    public SemanticVersion getDependencyVersion()
    {
        return dependencyVersion;
    }

    public String debugDescription()
    {
        final StringBuilder sb = new StringBuilder("BrokenComponentDependencyException [");

        // The text has the form "BrokenComponentDependencyException [Component <id>:<version>
        // depends of an absent component <id>:<version>]", with each version rendered through its
        // toString.
        sb.append("Component ").append(componentId).append(':');
        sb.append(componentVersion);
        sb.append(" depends of an absent component ").append(dependencyId).append(':');
        sb.append(dependencyVersion).append(']');

        return sb.toString();
    }
}
