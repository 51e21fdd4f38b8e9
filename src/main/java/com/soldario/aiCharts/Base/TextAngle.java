package com.soldario.aiCharts.Base;

/**
 * Rotation of a text, in degrees clockwise.
 */
public final class TextAngle {
    public final float degrees;

    public TextAngle(float degrees) {
        this.degrees = degrees;
    }
}
