/*
 * Draws a TextView's text by hand so that each wrapped line fills the measured width, by spreading
 * the leftover width evenly between the characters. A line is drawn as is when it is empty, ends
 * with a newline or is the last line. onDraw takes the line breaks from the view's Layout and
 * moves a baseline down one scaled line height per line. A leading pair of ASCII spaces or
 * ideographic spaces is drawn at its natural width before the stretching starts. The baseline and
 * viewWidth fields are recomputed on every draw.
 */
package com.peltalia.android.VersatileDEX;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;

import android.widget.TextView;

public class JustifyTextView extends TextView
{
	public int baseline;
	public int viewWidth;
	
	public JustifyTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		// The text is drawn by hand, so the paint has to follow the view's
		// current text color and drawable state.
		TextPaint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		paint.drawableState = getDrawableState();
		
		viewWidth = getMeasuredWidth();
		
		String text = getText().toString();
		baseline = 0;
		// The first baseline sits one text size below the top of the canvas; padding is not added.
		baseline += getTextSize();
		Layout layout = getLayout();
		// Before the first measure pass there is no Layout yet, so nothing is drawn.
		if(layout == null) return;
		
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		int lineHeight = (int)Math.ceil(fontMetrics.descent - fontMetrics.ascent);
		float spacing = layout.getSpacingMultiplier();
		// The line step includes the view's line spacing; with a 20px line height, a 1.2
		// multiplier and 2px added, each line moves down (int)(24 + 2) = 26px.
		int lineSpacing = (int)(spacing * lineHeight + layout.getSpacingAdd());
		
		for (int i=0; i < layout.getLineCount(); i++)
		{
			int lineStart = layout.getLineStart(i);
			int lineEnd = layout.getLineEnd(i);
			float lineWidth = Layout.getDesiredWidth(text, lineStart, lineEnd, getPaint());
			String line = text.substring(lineStart, lineEnd);
			float left = 0;
			
			if((line == null)||(line.length() == 0)||(line.charAt(line.length() - 1) == '\n')||(i >= (layout.getLineCount() - 1)))
			{
				canvas.drawText(line, 0, baseline, paint);
			} else
			{
				// A length above 3 guarantees that charAt(1) exists.
				if (line.length() > 3)
				{
					// a leading double space starts a paragraph: draw it unstretched
					if((line.charAt(0) == ' ')&&(line.charAt(1) == ' '))
					{
						String indent = "  ";
						canvas.drawText(indent, left, baseline, getPaint());
						left += Layout.getDesiredWidth(indent, getPaint());
						line = line.substring(2);
					}
				}
				
				// There is one gap fewer than there are characters, so 11 characters leave 10
				// gaps.
				int numberOfSpaces = line.length() - 1;
				int startIdx = 0;
				
				if ((line.length() > 2)&&(line.charAt(0) == '\u3000')&&(line.charAt(1) == '\u3000'))
				{
					// a leading pair of ideographic spaces is also drawn unstretched
					startIdx = 2;
					String ideographicIndent = line.substring(0, 2);
					float ideographicIndentWidth = Layout.getDesiredWidth(ideographicIndent, getPaint());
					canvas.drawText(ideographicIndent, left, baseline, getPaint());
					left += ideographicIndentWidth;
				}

				// spread the remaining width evenly between the characters
				float eachExtra = (viewWidth - lineWidth)/numberOfSpaces;
				for(int j = startIdx; j < line.length(); j++)
				{
					String c = String.valueOf(line.charAt(j));
					float cw = Layout.getDesiredWidth(c, getPaint());
					canvas.drawText(c, left, baseline, getPaint());
					left += cw + eachExtra;
				}
			}
			baseline += lineSpacing;
		}
	}
}
