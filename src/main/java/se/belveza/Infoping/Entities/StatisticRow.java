/*
 * Immutable display row built once through its constructor: left and right strings, an int color,
 * a float percentage with a flag saying whether to show it, and an int icon resource. There are no
 * setters, so a changed row needs a new instance.
 */
package se.belveza.Infoping.Entities;

public class StatisticRow {

    private String left, right;
    private int color;
    private float procent;
    private boolean showColorProcent;
    private int iconResource;

    /**
     * The flag comes before procent in the argument list, unlike the field order, so callers must
     * pass them in this order.
     */
    public StatisticRow(String left, String right, int color, boolean showColorProcent, float procent, int iconResource) {
        this.left = left;
        this.right = right;
        this.color = color;
        this.showColorProcent = showColorProcent;
        this.procent = procent;
        this.iconResource = iconResource;
    }

    public String getLeft() {
        return left;
    }

    public String getRight() {
        return right;
    }

    public int getColor() {
        return color;
    }

    /**
     * Returns the same field as isShowColorProcent, so the two getters always agree.
     */
    public boolean isShowBackgroundProcent() {
        return showColorProcent;
    }

    public int getIconResource() {
        return iconResource;
    }

    public boolean isShowColorProcent() {
        return showColorProcent;
    }

    public float getProcent() {
        return procent;
    }

}
