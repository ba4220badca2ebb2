/*
 * Static helpers for colors packed into an int, with alpha in the top byte and red, green and blue
 * in the bytes below, working on each channel with shifts and masks.
 */
package unnamed;

public final class ColorUtil {
   public static int red(int color) {
      return color >> 16 & 255;
   }

   public static int green(int color) {
      return color >> 8 & 255;
   }

   public static int blue(int color) {
      return color & 255;
   }

   public static int alpha(int color) {
      // The unsigned shift yields 0 to 255 without a mask, even when the top bit is set.
      return color >>> 24;
   }

   /**
    * Inputs are not masked, so a value above 255 spills into the next channel up.
    */
   public static int rgb(int red, int green, int blue) {
      return red << 16 | green << 8 | blue;
   }

   public static int withAlpha(int color, int alpha) {
      // The alpha is ORed in, so any alpha already in color is not cleared.
      return alpha << 24 | color;
   }

   public static int getLuma(int color) {
      int red = color >> 16 & 255;
      int green = color >> 8 & 255;
      color &= 255;
      // This works out to (6 red + 5 green + 5 blue) / 16; white gives 16 * 255 / 16 = 255.
      return ((red + green + color << 2) + (red + green + color) + red >> 4);
   }

   public static int invert(int color) {
      return ~color & 16777215;
   }

   // per-channel add clamped to 255; the low bits of red and green are dropped
   public static int addSaturated(int color1, int color2) {
      int sum = (color1 & 16711423) + (color2 & 16711423);
      int carries = sum & 16843008;
      // Each carry bit above a channel, minus its copy shifted down 8, becomes a full 255 mask
      // that the OR uses to pin that channel.
      return sum | carries - (carries >> 8);
   }

   // the second argument is not used; a fixed offset is applied instead
   public static int subtractSaturated(int color1, int color2) {
      int sum;
      int borrows = ~(sum = (color1 & 16711423) + 12500671) & 16843008;
      return sum & ~(borrows - (borrows >> 8));
   }

   public static int scale(int color, int factor) {
      // factor is in 256ths, so 128 turns a channel of 200 into 100; alpha is dropped.
      return ((color >> 16 & 255) * factor >> 8 << 16 | (color >> 8 & 255) * factor >> 8 << 8 | (color & 255) * factor >> 8);
   }

   public static int lerpColor(int target, int base, int amount) {
      if (amount == 0) {
         return base;
      } else {
         int red = base >> 16 & 255;
         int green = base >> 8 & 255;
         base &= 255;
         // amount is in 256ths, moving from base toward target: amount 128 with base red 0 and
         // target red 200 gives red 100. Alpha is dropped unless amount is 0.
         return (red + (amount * ((target >> 16 & 255) - red) >> 8) << 16 | green + (amount * ((target >> 8 & 255) - green) >> 8) << 8 | base + (amount * ((target & 255) - base) >> 8));
      }
   }

   public static int multiplyColors(int color1, int color2) {
      // Each channel pair is multiplied and divided by 256, so 255 times 255 gives 254; alpha is
      // dropped.
      return ((color1 >> 16 & 255) * (color2 >> 16 & 255) >> 8 << 16 | (color1 >> 8 & 255) * (color2 >> 8 & 255) >> 8 << 8 | (color1 & 255) * (color2 & 255) >> 8);
   }
}
