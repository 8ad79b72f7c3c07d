package com._1c.packaging.inventory;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Path;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InventoryRoundTripTest {

    @TempDir
    Path tmp;

    @Test
    void committedVersionIsReadBack() throws Exception {
        IInventory inventory = new InventoryFactory(TestEnvironment.windows(tmp)).createCentralInventory();
        SemanticVersion v = SemanticVersion.fromString("8.3.24");
        ProductKey productKey = new ProductKey("platform", v, OsType.WINDOWS, Architecture.X86_64);
        ComponentKey componentKey = new ComponentKey("server", v, OsType.WINDOWS, Architecture.X86_64);

        inventory.lock();
        IMutableInventoryMeta meta = inventory.createNewVersion(null, EnumSet.of(Feature.FILES)).getMutableMetadata();
        IMutableProduct product = meta.installDistroIfAbsent(new DistroKey("distro", v, OsType.WINDOWS, Architecture.X86_64))
                .installProductIfAbsent(productKey, IMutableProduct.attributesBuilder()
                        .copyrightPeriod("1996-2024").ownSize("10 MB").build());
        product.installComponentIfAbsent(componentKey, IMutableComponent.attributesBuilder()
                .inclusionType(InclusionType.GENERAL).size(ByteSize.fromString("2 MB")).build());
        inventory.commitNewVersion();
        inventory.unlock();

        IInventoryMeta read = inventory.getCurrentVersion().getMetadata();
        IProduct readProduct = read.productsStream().findFirst().get();
        assertEquals(productKey, readProduct.getKey());
        assertEquals(ByteSize.fromString("10 MB"), readProduct.getOwnSize());
        assertTrue(readProduct.findComponent(componentKey).isPresent());
        assertEquals(EnumSet.of(Feature.FILES), read.getFeatures());
    }
}
