/*
 * Draws a scatter chart of air-quality points: fixed Y labels 500 to 0 down the left, X labels 0
 * to 63 along the bottom, two axis lines, and one dot per ChartPoint. updateChart stores the list
 * and requests a redraw. onSizeChanged loads the dimension resources and the drawing area, and
 * onDraw uses them to lay out the labels and map each point's x (slot index) and y (0 to 500) to
 * pixels.
 */
package com.zenvaria.airair.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zenvaria.airair.R;
import com.zenvaria.airair.util.DataAnalyzer;

import java.util.List;

public class ChartView extends View {
	
	private int mFontSize;
	private float mLineWidth;
	Paint mLinePaint = new Paint();
	Paint mPointPaint = new Paint();
	Paint mPaint = new Paint();
	Context mContext;
	Rect mYFontBound = new Rect();
	Rect mXFontBound = new Rect();
	Rect mFontBound = new Rect();
	private float mDrawWidth;
	private float mDrawHeight;
	private float mMargin = 4.0f;
	private float mPointWidth = 2.0f;
	List<DataAnalyzer.ChartPoint> mChartList;
	
	public ChartView(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}
	
	public ChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}
	
	public void updateChart(List<DataAnalyzer.ChartPoint> lcp) {
		mChartList = lcp;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size the parent offers is taken whatever the spec mode, so the view fills the space
		// it is given.
		int w = View.MeasureSpec.getSize(widthMeasureSpec);
		int h = View.MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
	}
	
	private void init() {
		mPaint.setTextSize(mFontSize);
		mPaint.setColor(mContext.getResources().getColor(R.color.title_gray));
		mPaint.setStyle(Paint.Style.FILL);
		
		mPointPaint.setStyle(Paint.Style.FILL);
		mPointPaint.setColor(Color.BLACK);
				
		mLinePaint.setAntiAlias(true);
		mLinePaint.setStrokeWidth(mLineWidth);
		mLinePaint.setColor(mContext.getResources().getColor(R.color.title_gray));
		mLinePaint.setStyle(Paint.Style.STROKE);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setTextSize(mFontSize);
		mLinePaint.setStrokeWidth(mLineWidth);
		// "888" and "63" act as reference labels; their bounds set the Y label column width and
		// the X label spacing.
		mPaint.getTextBounds("888", 0, "888".length(), mYFontBound);
		mPaint.getTextBounds("63", 0, "63".length(), mXFontBound);
		
		// Vertical gap between the Y axis labels
		float marginY = (mDrawHeight - mYFontBound.height() * 7) / 5.0f;
		
		// Horizontal gap between the X axis labels
		float marginX = (mDrawWidth - mXFontBound.width() * 6) / 4.0f;
		
		// Draw the axis labels
		String Y[] = {"500", "400", "300", "200", "100", "0"};
		float x, y;
		// The first Y baseline is one label height down, and each later one is a label height plus
		// marginY lower; with mDrawHeight 300 and label height 20, marginY = (300 - 140) / 5 = 32,
		// giving baselines 20, 72, 124 and so on.
		y = mYFontBound.height();
		for (int i = 0; i < Y.length; i++) {
			mPaint.getTextBounds(Y[i], 0, Y[i].length(), mFontBound);
			// Each label is right-aligned in the column by shifting it by the width difference
			// from "888".
			canvas.drawText(Y[i], mYFontBound.width() - mFontBound.width(), y, mPaint);
			y += mYFontBound.height() + marginY;
		}
		
		String X[] = {"0", "15", "31", "47", "63"};
		x = mXFontBound.width();
		y = mDrawHeight;

		for (int i = 0; i < X.length; i++) {
			mPaint.getTextBounds(X[i], 0, X[i].length(), mFontBound);
			canvas.drawText(X[i], x + mXFontBound.width() - mFontBound.width(), y, mPaint);
			x += mXFontBound.width() + marginX;
		}
		
		// Draw line
		float sx = 0, sy = 0, ex = 0, ey = 0;
		
		// Y axis
		sx = mYFontBound.width() + mMargin;
		ex = mYFontBound.width() + mMargin;
		sy = 0;
		// The Y axis ends mMargin above the baseline of the sixth label "0", which lies at 6 label
		// heights plus 5 gaps.
		ey = mYFontBound.height() * 6 + 5 * marginY - mMargin;
		
		canvas.drawLine(sx, sy, ex, ey, mLinePaint);
		
		// X axis
		sx = mYFontBound.width() + mMargin;
		ex = mDrawWidth;
		// The X axis is drawn horizontally at the same y where the Y axis ends.
		sy = ey;
		ey = sy;
		
		canvas.drawLine(sx, sy, ex, ey, mLinePaint);
		
		float zeroPoint_x = 0, zeroPoint_y = 0;
		float pointAwidth_x = 0, pointAheight_y = 0;
		// draw points
		// calculate coordinate
		// x coordinate: 64 slots
		sx = mYFontBound.width() + mMargin;
		ex = mDrawWidth;
		int rang = 64;
		// Example: with mDrawWidth 644 and the axis at 44, each of the 64 slots is 600 / 64 =
		// 9.375 px wide.
		pointAwidth_x = (ex - sx) / rang;
		zeroPoint_x = sx;
		// y coordinate: quality from 0 to 500
		sy = 0;
		// The zero line sits 2 px above the X axis line.
		ey = mYFontBound.height() * 6 + 5 * marginY - mMargin - 2.0f;
		rang = 500;
		// Example: with ey 200 and mMargin 4, one unit is 196 / 500 = 0.392 px, so a y of 250
		// plots at 200 - 98 = 102.
		pointAheight_y = (ey - mMargin - sy) / rang;
		zeroPoint_y = ey;
		
		mPointPaint.setStrokeWidth(mPointWidth);
		
		// A null or empty list leaves just the labels and axes.
		if (mChartList != null && mChartList.size() > 0) {
			// draw point
			for (DataAnalyzer.ChartPoint cp : mChartList) {
				// The extra pointAwidth_x puts index 0 one slot right of the Y axis rather than on
				// it.
				canvas.drawPoint(zeroPoint_x + pointAwidth_x + pointAwidth_x * cp.x, zeroPoint_y - pointAheight_y * cp.y, mPointPaint);
			}
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// These sizes are loaded after init() has run, which is why onDraw reapplies the font size
		// and line width on every draw.
		mFontSize = mContext.getResources().getDimensionPixelSize(R.dimen.chart_font_size);
		// Line width
		mLineWidth = mContext.getResources().getDimension(R.dimen.chart_line);
		mMargin = mContext.getResources().getDimension(R.dimen.small_padding);
		// point width
		mPointWidth = mContext.getResources().getDimension(R.dimen.point_width);
		// drawing area
		mDrawWidth = w - mMargin;
		mDrawHeight = h;
	}
}
