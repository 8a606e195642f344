// Stand-in for NeoForge's ChunkRenderTypeSet: the block layers a baked model draws into, in the order given, without repeats.
package net.neoforged.neoforge.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.client.renderer.RenderType;

/**
 * Iterates layers in the order given, keeping the first of each repeat, whereas NeoForge's set
 * iterates in chunk-layer order.
 */
public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private static final ChunkRenderTypeSet NONE = new ChunkRenderTypeSet(List.of());

    private final List<RenderType> types;

    private ChunkRenderTypeSet(List<RenderType> types) {
        this.types = types;
    }

    public static ChunkRenderTypeSet of(RenderType... renderTypes) {
        return of(List.of(renderTypes));
    }

    public static ChunkRenderTypeSet of(Collection<RenderType> renderTypes) {
        return renderTypes.isEmpty() ? NONE
                : new ChunkRenderTypeSet(Collections.unmodifiableList(new ArrayList<>(new LinkedHashSet<>(renderTypes))));
    }

    @Override
    public Iterator<RenderType> iterator() {
        return types.iterator();
    }
}
