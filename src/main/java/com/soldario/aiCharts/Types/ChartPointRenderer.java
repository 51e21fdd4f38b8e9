package com.soldario.aiCharts.Types;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.soldario.aiCharts.Base.ChartPointAttributes;
import com.soldario.aiCharts.Base.ChartRenderArgs;

/**
 * Helper class to provide low-level rasterization operations.
 */
final class ChartPointRenderer {
	private final Rect bounds;

	/**
	 * drawing background/border.
	 */
	public final Paint paint;

	/**
	 * drawing canvas.
	 */
	private Canvas canvas;

	/**
	 * render arguments.
	 */
	private ChartRenderArgs renderArgs;

	/**
	 * ChartPointRenderer class instance initialization.
	 */
	public ChartPointRenderer() {
		this.paint = new Paint();
		this.bounds = new Rect();
	}

	/**
	 * Reset state of renderer object to default values.
	 */
	public final void reset() {
		this.renderArgs = null;
		this.canvas = null;
	}

	/**
	 * Associate renderer object with specified RenderArgs instance.
	 * 
	 * @param args
	 *            The args.
	 */
	public final void attach(final ChartRenderArgs args) {
		this.renderArgs = args;
		this.paint.setAntiAlias(this.renderArgs.Chart.getAntiAlias());
		this.paint.setStrokeCap(Paint.Cap.ROUND);

		this.canvas = this.renderArgs.Canvas;
	}

	/**
	 * Fill specified path with default color.
	 * 
	 * @param path
	 *            The path.
	 */
	public final void fillPathInBounds(final Path path, final ChartPointAttributes attributes) {
		// cache boundaries
		@SuppressWarnings("unused")
		final Rect bounds = this.renderArgs.Bounds;

		// draw!
		fillPath(path, attributes);
	}

	/**
	 * Fill specified path with the background drawable or color.
	 * 
	 * @param path
	 *            The path.
	 * @param attributes
	 *            The attributes.
	 */
	public final void fillPath(final Path path, final ChartPointAttributes attributes) {
		// get color
		final int color = attributes.getBackColor();
		final Drawable drawable = attributes.getBackDrawable();

		if (drawable != null) {
			// save canvas params
			canvas.save();
			// clip by specified path
			canvas.clipPath(path); // Path.Op.INTERSECT
			// assign bounds
			drawable.setBounds(renderArgs.Bounds);
			if (attributes.isBackFilterEnabled()) {
				drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			} else {
				drawable.clearColorFilter();
			}
			// draw in one shot
			drawable.draw(this.canvas);
			// restore canvas params
			canvas.restore();
		} else {
			if (color != Color.TRANSPARENT) {
				// check prerequisites and setup paint
				final Paint paint = attributes.getPaint();
				if (paint != null) {
					this.paint.set(paint);
				}
				this.paint.setColor(color);
				this.paint.setStyle(Paint.Style.FILL);

				// finally, draw filled path
				canvas.drawPath(path, this.paint);
			}
		}
	}

	/**
	 * Stroke border specified path with specified pen color.
	 * 
	 * @param path
	 *            The path.
	 */
	public final void strokeBorderPath(final Path path, final ChartPointAttributes attributes) {
		// get color
		final int color = attributes.getBorderColor();

		if (color != Color.TRANSPARENT) {
			// check prerequisites and setup paint
			final Paint paint = attributes.getPaint();
			if (paint != null) {
				this.paint.set(paint);
			}
			this.paint.setColor(color);
			this.paint.setStrokeWidth(attributes.getLineWidth());
			this.paint.setStyle(Paint.Style.STROKE);

			// finally, draw stroked path
			canvas.drawPath(path, this.paint);
		}
	}

	/**
	 * Stroke specified path with specified pen color.
	 * 
	 * @param path
	 *            The path.
	 */
	public final void strokePath(final Path path, final ChartPointAttributes attributes) {
		// get color
		final int color = attributes.getBackColor();

		if (color != Color.TRANSPARENT) {
			// check prerequisites and setup paint
			final Paint paint = attributes.getPaint();
			if (paint != null) {
				this.paint.set(paint);
			}
			this.paint.setColor(color);
			this.paint.setStrokeWidth(attributes.getLineWidth());
			this.paint.setStyle(Paint.Style.STROKE);

			// finally, draw stroked path
			this.canvas.drawPath(path, this.paint);
		}
	}

	/**
	 * Fill and stroke specified path with specified colors.
	 * 
	 * @param path
	 *            The path.
	 * @param attributes
	 *            The attributes.
	 */
	public final void drawShapeInBounds(final Path path, final ChartPointAttributes attributes) {
		drawShape(path, attributes, renderArgs.Bounds);
	}

	/**
	 * Fill and stroke specified path with specified colors.
	 * 
	 * @param path
	 *            The path.
	 * @param attributes
	 *            The attributes.
	 */
	public final void drawShape(final Path path, final ChartPointAttributes attributes, final Rect bounds) {
		// get colors
		final int backgroundColor = attributes.getBackColor();
		final int borderColor = attributes.getBorderColor();
		final Drawable drawable = attributes.getBackDrawable();

		// handle drawable as first priority
		if (drawable != null) {
			// save canvas params
			canvas.save();
			// clip by specified path
			canvas.clipPath(path); // Path.Op.INTERSECT
			// assign bounds
			drawable.setBounds(bounds);
			if (attributes.isBackFilterEnabled()) {
				drawable.setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
			} else {
				drawable.clearColorFilter();
			}
			// draw in one shot
			drawable.draw(this.canvas);
			// restore canvas params
			canvas.restore();
		} else {
			// if background color is defined - fill with it
			if (backgroundColor != Color.TRANSPARENT) {
				// check prerequisites and setup paint
				final Paint paint = attributes.getPaint();
				if (paint != null) {
					this.paint.set(paint);
				}
				this.paint.setColor(backgroundColor);
				this.paint.setStyle(Paint.Style.FILL);

				// finally, draw filled path
				canvas.drawPath(path, this.paint);
			}
		}

		// stroke border if we have to
		if (borderColor != Color.TRANSPARENT) {
			// check prerequisites and setup paint
			final Paint paint = attributes.getPaint();
			if (paint != null) {
				this.paint.set(paint);
			}
			this.paint.setColor(borderColor);
			this.paint.setStrokeWidth(attributes.getLineWidth());
			this.paint.setStyle(Paint.Style.STROKE);

			// finally, draw stroked path
			canvas.drawPath(path, this.paint);
		}
	}

	/**
	 * Stroke specified line with graph pen color.
	 * 
	 * @param p0
	 *            The first point.
	 * @param p1
	 *            The second point.
	 * @param attributes
	 *            the attributes
	 */
	public final void strokeLine(final PointF p0, final PointF p1, final ChartPointAttributes attributes) {
		// get color
		final int color = attributes.getBackColor();

		if (color != Color.TRANSPARENT) {
			// check prerequisites and setup paint
			final Paint paint = attributes.getPaint();
			if (paint != null) {
				this.paint.set(paint);
			}
			this.paint.setColor(color);
			this.paint.setStrokeWidth(attributes.getLineWidth());
			this.paint.setStyle(Paint.Style.STROKE);

			// finally, draw stroked line
			this.canvas.drawLine(p0.x, p0.y, p1.x, p1.y, this.paint);
		}
	}

	/**
	 * Stroke bounds of specified rectangle.
	 * 
	 * @param rect
	 *            The rect.
	 * @param attributes
	 *            the attributes
	 */
	public final void strokeBorderRect(final RectF rect, final ChartPointAttributes attributes) {
		// get color
		final int color = attributes.getBorderColor();

		if (color != Color.TRANSPARENT) {
			// check prerequisites and setup paint
			final Paint paint = attributes.getPaint();
			if (paint != null) {
				this.paint.set(paint);
			}
			this.paint.setColor(color);
			this.paint.setStrokeWidth(attributes.getLineWidth());
			this.paint.setStyle(Paint.Style.STROKE);

			// finally, draw stroked rectangle
			canvas.drawRect(rect, this.paint);
		}
	}

	/**
	 * Draw rect shape.
	 * 
	 * @param rect
	 *            The rect.
	 * @param attributes
	 *            the attributes
	 */
	public final void drawRectShape(final RectF rect, final ChartPointAttributes attributes) {
		final int backColor = attributes.getBackColor();
		final int borderColor = attributes.getBorderColor();

		final Drawable drawable = attributes.getBackDrawable();
		if (drawable != null) {
			// assign bounds
			rect.roundOut(this.bounds);
			drawable.setBounds(this.bounds);

			// assign filter
			if (attributes.isBackFilterEnabled()) {
				drawable.setColorFilter(backColor, PorterDuff.Mode.MULTIPLY);
			} else {
				drawable.clearColorFilter();
			}

			// draw in one shot
			drawable.draw(this.canvas);
		} else {
			if (backColor != Color.TRANSPARENT) {
				// check prerequisites and setup paint
				final Paint paint = attributes.getPaint();
				if (paint != null) {
					this.paint.set(paint);
				}
				this.paint.setColor(backColor);
				this.paint.setStyle(Paint.Style.FILL);

				// finally, draw filled rectangle
				canvas.drawRect(rect, this.paint);
			}
		}

		if (borderColor != Color.TRANSPARENT) {
			// check prerequisites and setup paint
			final Paint paint = attributes.getPaint();
			if (paint != null) {
				this.paint.set(paint);
			}
			this.paint.setColor(borderColor);
			this.paint.setStrokeWidth(attributes.getLineWidth());
			this.paint.setStyle(Paint.Style.STROKE);

			// finally, draw stroked rectangle
			canvas.drawRect(rect, this.paint);
		}

	}
}
