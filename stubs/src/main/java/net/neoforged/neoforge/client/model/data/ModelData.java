// Stand-in for NeoForge's ModelData: extra per-block data handed to a baked model; the stand-in has none, so there is only EMPTY.
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
