/**
 * Makes every parameter in the package non-null by default, via JSR-305.
 */
@ParametersAreNonnullByDefault
package com._1c.packaging.inventory.internal;

import javax.annotation.ParametersAreNonnullByDefault;
