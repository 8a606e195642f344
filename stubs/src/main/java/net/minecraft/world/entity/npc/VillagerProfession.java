// Stand-in for Minecraft's VillagerProfession.
package net.minecraft.world.entity.npc;

/**
 * Minecraft's record also holds job sites.
 */
public record VillagerProfession(String name) {
    public static final VillagerProfession NONE = new VillagerProfession("none");
    public static final VillagerProfession FARMER = new VillagerProfession("farmer");
    public static final VillagerProfession LIBRARIAN = new VillagerProfession("librarian");
}
