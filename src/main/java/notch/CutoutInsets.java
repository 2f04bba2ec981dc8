/*
 * A plain mutable holder filled in by a NotchProvider. A new instance is all zeros, which reads as
 * no cutout.
 */
package notch;

/**
 * Safe insets around the cutout, in the units the provider reports. hasCutout is 1 when the screen
 * has a cutout and 0 otherwise.
 */
public class CutoutInsets {
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int hasCutout;

    /**
     * True when all four sides are 0; hasCutout is not looked at.
     */
    public boolean isEmpty() {
        // Only the four sides count, so an instance with hasCutout 1 and zero insets still reports
        // empty.
        return left == 0 && top == 0 && right == 0 && bottom == 0;
    }
}
