/**
 * Makes parameters in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.packaging.inventory;

import javax.annotation.ParametersAreNonnullByDefault;
