// Stand-in for Minecraft's CriterionTrigger: a registered kind of advancement criterion.
package net.minecraft.advancements;

public interface CriterionTrigger<T> {
}
