// Stand-in for Minecraft's FoodData: a player's food level, filled by what it eats.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturation = 5;
    private float exhaustion;

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int level) {
        this.foodLevel = level;
    }

    public float getSaturationLevel() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public void eat(FoodProperties food) {
        foodLevel = Math.min(foodLevel + food.nutrition(), 20);
        saturation = Math.min(saturation + food.saturation(), foodLevel);
    }

    /**
     * Exhaustion is only stored here, since this stub has no tick that turns it into hunger.
     */
    public void setExhaustion(float exhaustion) {
        this.exhaustion = exhaustion;
    }
}
