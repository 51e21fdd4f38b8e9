package com.soldario.aiCharts.Types;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartPointCollection;
import com.soldario.aiCharts.Base.ChartRenderArgs;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Base.ChartTransform;

import java.math.BigDecimal;

/**
 * The series types.
 */
public enum ChartTypes {
    /**
     * A polyline through the points in their order, stroked with the series colour and line
     * width.
     */
    Line(new PointDeclaration(0)) {
        @Override
        public void draw(ChartRenderArgs args, ChartSeries series) {
            ChartPointCollection points = series.getPoints();
            int yIndex = this.pointDeclaration.YValueIndex;

            if (points.size() == 0) {
                return;
            }

            ChartTransform transform = ChartTransform.create(series);
            Path path = new Path();
            PointF p = new PointF();
            // points of the current run of drawable points; NaN values break the line
            int run = 0;

            for (int i = 0, count = points.size(); i < count; i++) {
                ChartPoint point = points.get(i);
                transform.getPoint(point.getX(), point.getY(yIndex), p);

                if (!isFinite(p)) {
                    closeRun(path, run);
                    run = 0;
                } else if (run == 0) {
                    path.moveTo(p.x, p.y);
                    run = 1;
                } else {
                    path.lineTo(p.x, p.y);
                    run++;
                }
            }
            closeRun(path, run);

            Canvas canvas = args.Canvas;
            canvas.save();
            canvas.clipRect(args.Bounds);

            ChartPointRenderer renderer = new ChartPointRenderer();
            renderer.attach(args);
            renderer.strokePath(path, series);
            canvas.restore();

            // labels are not clipped, but only points inside the plot get one
            if (series.isShowLabel()) {
                drawLabels(canvas, renderer.paint, series, transform, yIndex, args.Bounds);
            }

            renderer.reset();
        }
    };

    /**
     * How the points of the type store their values.
     */
    public final PointDeclaration pointDeclaration;

    ChartTypes(PointDeclaration declaration) {
        this.pointDeclaration = declaration;
    }

    /**
     * Draws a series of this type.
     *
     * @param args  the chart, the canvas and the plot rectangle of the series' area.
     * @param series the series.
     */
    public abstract void draw(ChartRenderArgs args, ChartSeries series);

    private static boolean isFinite(PointF p) {
        return !Float.isNaN(p.x) && !Float.isNaN(p.y) && !Float.isInfinite(p.x) && !Float.isInfinite(p.y);
    }

    /**
     * A run of one point has no segment; a zero-length one makes the round cap draw a dot.
     */
    private static void closeRun(Path path, int run) {
        if (run == 1) {
            path.rLineTo(0, 0);
        }
    }

    /**
     * Writes each point's value above it, in the series colour.
     */
    private static void drawLabels(Canvas canvas, Paint paint, ChartSeries series, ChartTransform transform, int yIndex, Rect plot) {
        ChartPointCollection points = series.getPoints();
        PointF p = new PointF();

        paint.setColor(series.getBackColor());
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);

        float gap = series.getLineWidth() + paint.getFontMetrics().descent;

        for (int i = 0, count = points.size(); i < count; i++) {
            double value = points.get(i).getY(yIndex);
            transform.getPoint(points.get(i).getX(), value, p);

            if (p.x >= plot.left && p.x <= plot.right && p.y >= plot.top && p.y <= plot.bottom) {
                canvas.drawText(BigDecimal.valueOf(value).stripTrailingZeros().toPlainString(), p.x, p.y - gap, paint);
            }
        }
    }

    /**
     * Describes the values of a point of a type.
     */
    public static final class PointDeclaration {
        /**
         * The index of the Y value the point is plotted at.
         */
        public final int YValueIndex;

        PointDeclaration(int yValueIndex) {
            this.YValueIndex = yValueIndex;
        }
    }
}
