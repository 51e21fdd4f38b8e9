package com.soldario.aiCharts.Base;

import com.soldario.aiCharts.Enums.Alignment;

/**
 * Packs a horizontal and a vertical {@link Alignment} into one int: the horizontal ordinal in bits
 * 0-3, the vertical one in bits 4-7.
 */
public final class ChartAreaAlignment {
    private ChartAreaAlignment() {
    }

    public static int layout(Alignment horizontal, Alignment vertical) {
        return horizontal.ordinal() | (vertical.ordinal() << 4);
    }

    public static Alignment getHorizontal(int alignment) {
        return Alignment.values()[alignment & 0x0F];
    }

    public static Alignment getVertical(int alignment) {
        return Alignment.values()[(alignment >> 4) & 0x0F];
    }
}
