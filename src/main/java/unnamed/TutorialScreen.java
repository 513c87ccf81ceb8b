/*
 * Three fixed tutorial screens, each bundling a string resource, a duration in milliseconds and an
 * ordered array of drawable resources. The enum only stores these values and hands them out
 * through getters; it holds no logic for showing them.
 */
package unnamed;

import com.dorvovex.ent.docsafe.R;

public enum TutorialScreen {
    /**
     * ONE has 19 images, TWO has 12 and THREE has 26, numbered in sequence. The arrays keep that
     * order, so reordering entries changes the order in which a caller reads them.
     */
    ONE( R.string.tutorial_screen_1,  2400,  new int[]{
         R.drawable.tutorial_1_01,       R.drawable.tutorial_1_02,       R.drawable.tutorial_1_03,       R.drawable.tutorial_1_04,       R.drawable.tutorial_1_05,       R.drawable.tutorial_1_06,       R.drawable.tutorial_1_07,       R.drawable.tutorial_1_08,       R.drawable.tutorial_1_09,       R.drawable.tutorial_1_10,       R.drawable.tutorial_1_11,       R.drawable.tutorial_1_12,       R.drawable.tutorial_1_13,       R.drawable.tutorial_1_14,       R.drawable.tutorial_1_15,       R.drawable.tutorial_1_16,       R.drawable.tutorial_1_17,       R.drawable.tutorial_1_18,       R.drawable.tutorial_1_19
    }),
    TWO( R.string.tutorial_screen_2,  2500,  new int[]{
         R.drawable.tutorial_2_01,       R.drawable.tutorial_2_02,       R.drawable.tutorial_2_03,       R.drawable.tutorial_2_04,       R.drawable.tutorial_2_05,       R.drawable.tutorial_2_06,       R.drawable.tutorial_2_07,       R.drawable.tutorial_2_08,       R.drawable.tutorial_2_09,       R.drawable.tutorial_2_10,       R.drawable.tutorial_2_11,       R.drawable.tutorial_2_12
    }),
    THREE( R.string.tutorial_screen_3,  3500,  new int[]{
         R.drawable.tutorial_3_01,       R.drawable.tutorial_3_02,       R.drawable.tutorial_3_03,       R.drawable.tutorial_3_04,       R.drawable.tutorial_3_05,       R.drawable.tutorial_3_06,       R.drawable.tutorial_3_07,       R.drawable.tutorial_3_08,       R.drawable.tutorial_3_09,       R.drawable.tutorial_3_10,       R.drawable.tutorial_3_11,       R.drawable.tutorial_3_12,       R.drawable.tutorial_3_13,       R.drawable.tutorial_3_14,       R.drawable.tutorial_3_15,       R.drawable.tutorial_3_16,       R.drawable.tutorial_3_17,       R.drawable.tutorial_3_18,       R.drawable.tutorial_3_19,       R.drawable.tutorial_3_20,       R.drawable.tutorial_3_21,       R.drawable.tutorial_3_22,       R.drawable.tutorial_3_23,       R.drawable.tutorial_3_24,       R.drawable.tutorial_3_25,       R.drawable.tutorial_3_26
    });

    private int stringResId;
    /**
     * Stored as given, with no checks; ONE uses 2400, TWO 2500 and THREE 3500.
     */
    private int durationMs;
    private int[] imageResIds;

    private TutorialScreen(int stringResId, int durationMs, int[] imageResIds) {
        this.stringResId = stringResId;
        this.durationMs = durationMs;
        this.imageResIds = imageResIds;
    }

    public final int getDurationMs() {
        return this.durationMs;
    }

    /**
     * Returns the enum's own array, not a copy, so writing into it changes that screen for every
     * later caller.
     */
    public final int[] getImageResIds() {
        return this.imageResIds;
    }

    public final int getStringResId() {
        return this.stringResId;
    }
}
