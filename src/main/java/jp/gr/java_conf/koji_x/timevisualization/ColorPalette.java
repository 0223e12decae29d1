/*
 * Holds the fixed list of colors that new time entries take their color from.
 */
package jp.gr.java_conf.koji_x.timevisualization;

import android.graphics.Color;

public class ColorPalette {
    /**
     * Order matters: TimeSchedule.nextUnusedColor returns the first color here that no entry of a
     * unit uses, and white once all 24 are taken. The colors are parsed once, when the class
     * loads.
     */
    public static final int[] COLORS = {
            Color.parseColor("#E60012"),
            Color.parseColor("#F39800"),
            Color.parseColor("#FFF100"),
            Color.parseColor("#8FC31F"),
            Color.parseColor("#009944"),
            Color.parseColor("#009E96"),
            Color.parseColor("#00A0E9"),
            Color.parseColor("#0068B7"),
            Color.parseColor("#0000ff"),
            Color.parseColor("#920783"),
            Color.parseColor("#E4007F"),
            Color.parseColor("#E5004F"),
            Color.parseColor("#EB6100"),
            Color.parseColor("#FCC800"),
            Color.parseColor("#CFDB00"),
            Color.parseColor("#22AC38"),
            Color.parseColor("#009B6B"),
            Color.parseColor("#00A0C1"),
            Color.parseColor("#0086D1"),
            Color.parseColor("#00479D"),
            Color.parseColor("#601986"),
            Color.parseColor("#BE0081"),
            Color.parseColor("#E5006A"),
            Color.parseColor("#E60033"),
    };
}
