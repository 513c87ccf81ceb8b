/*
 * Label colors, each pairing a drawable with an optional view id from which the color can be
 * looked up; DEFAULT, FAVORITE and EMPTY carry no view id. Colors are passed around as ordinals
 * (fromOrdinalOrDefault here, and SafeModel.setLabels writes FAVORITE.ordinal()), so reordering
 * the constants changes what a given number means.
 */
package unnamed;

import com.dorvovex.ent.docsafe.R;

public enum LabelColor {
    DEFAULT( R.drawable.label_default),
    DARKORANGE( R.drawable.label_darkorange,  R.id.dialog_color_1),
    INDIANRED( R.drawable.label_indianred,  R.id.dialog_color_2),
    LIGHTGREEN( R.drawable.label_lightgreen,  R.id.dialog_color_3),
    DEEPSKYBLUE( R.drawable.label_deepskyblue,  R.id.dialog_color_4),
    GOLD( R.drawable.label_gold,  R.id.dialog_color_5),
    DARKORCHID( R.drawable.label_darkorchid,  R.id.dialog_color_6),
    TEAL( R.drawable.label_teal,  R.id.dialog_color_7),
    SADDLEBROWN( R.drawable.label_saddlebrown,  R.id.dialog_color_8),
    AQUAMARINE( R.drawable.label_aquamarine,  R.id.dialog_color_9),
    SALOMON( R.drawable.label_salomon,  R.id.dialog_color_10),
    FAVORITE( R.drawable.label_blue),
    EMPTY( R.drawable.label_empty);
    /**
     * -1 means no view id; it stays for constants built with the one-argument constructor.
     */
    private int highlightViewId = -1;
    private int labelDrawableId;

    private LabelColor(int labelDrawableId) {
        this.labelDrawableId = labelDrawableId;
    }

    private LabelColor(int labelDrawableId, int highlightViewId) {
        this.labelDrawableId = labelDrawableId;
        this.highlightViewId = highlightViewId;
    }

    /**
     * Scans in declaration order and returns the first color whose view id matches, falling back
     * to ordinal 0, DEFAULT, when none does. Passing -1 also yields DEFAULT, because DEFAULT is
     * the first color that holds -1.
     */
    public static LabelColor fromHighlightId(int highlightViewId) {
        LabelColor[] colors = values();
        Integer ordinal = Integer.valueOf(0);
        int i = 0;
        LabelColor[] candidates = values();
        int j = candidates.length;
        for (int k = 0; k < j; k++) {
            LabelColor color = candidates[k];
            if (color.highlightViewId == highlightViewId) {
                i = 1;
                ordinal = Integer.valueOf(color.ordinal());
                break;
            }
        }
        if (i == 0) {
            ordinal = Integer.valueOf(0);
        }
        return colors[ordinal.intValue()];
    }

    /**
     * Null, zero, negative values and values of 13 or more (the number of constants) all map to
     * DEFAULT. For example, 11 gives FAVORITE and 13 gives DEFAULT.
     */
    public static LabelColor fromOrdinalOrDefault(Integer ordinal) {
        int i = 0;
        LabelColor[] colors = values();
        if ((ordinal != null) && (ordinal.intValue() > 0) && (ordinal.intValue() < values().length))
            i = ordinal.intValue();
        return colors[i];
    }

    public final int getHighlightViewId() {
        return this.highlightViewId;
    }

    public final int getLabelDrawableId() {
        return this.labelDrawableId;
    }
}
