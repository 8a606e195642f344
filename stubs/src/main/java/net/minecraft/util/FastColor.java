// Stand-in for Minecraft's FastColor: packing and unpacking colours as ARGB and ABGR ints.
package net.minecraft.util;

public class FastColor {
    private FastColor() {
    }

    public static class ARGB32 {
        private ARGB32() {
        }

        public static int red(int colour) {
            return colour >> 16 & 0xFF;
        }

        public static int green(int colour) {
            return colour >> 8 & 0xFF;
        }

        public static int blue(int colour) {
            return colour & 0xFF;
        }

        public static int color(int alpha, int red, int green, int blue) {
            return alpha << 24 | red << 16 | green << 8 | blue;
        }

        public static int colorFromFloat(float alpha, float red, float green, float blue) {
            return color(as8(alpha), as8(red), as8(green), as8(blue));
        }

        private static int as8(float f) {
            return (int) Math.floor(f * 255.0F);
        }
    }

    public static class ABGR32 {
        private ABGR32() {
        }

        /** The same colour with red and blue swapped into ABGR order. */
        public static int fromArgb32(int argb) {
            return argb & 0xFF00FF00 | (argb & 0xFF0000) >> 16 | (argb & 0xFF) << 16;
        }
    }
}
