/**
 * Parameters in this package count as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.packaging.inventory.internal.yaml;

import javax.annotation.ParametersAreNonnullByDefault;
