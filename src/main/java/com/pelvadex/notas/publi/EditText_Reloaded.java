/*
 * Draws an editable text field as ruled paper with a character counter. onDraw lets the base class
 * paint the text, then puts a black box holding the text length in the top-right corner and rules
 * lines one line height apart. It then paints the text again.
 */
package com.pelvadex.notas.publi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditText_Reloaded extends EditText {

	public EditText_Reloaded(Context context) {
		super(context);
	}

	public EditText_Reloaded(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditText_Reloaded(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDraw(Canvas canvas) {

		Paint paintFore = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintFore.setColor(Color.BLACK);
		paintFore.setStyle(Paint.Style.FILL);

        Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintText.setColor(Color.WHITE);

		super.onDraw(canvas);

        // Character counter box in the top-right corner
        canvas.drawRect(getWidth() - 30, 5, getWidth() - 5, 20, paintFore);
        // The count is the length of the text as a string, and the baseline at y 17 keeps the
        // digits inside the box, which spans y 5 to 20.
        canvas.drawText("" + this.getText().toString().length(), getWidth() - 28, 17, paintText);
		int contador = 5;
		int cantidadLineasMostradas = this.getLineCount();
		int alturaInicialLabel = this.getMeasuredHeight();
        int incrementoPixelesLinea = this.getLineHeight();

        // Draw at least enough lines to fill the visible height
        if(cantidadLineasMostradas < (alturaInicialLabel / incrementoPixelesLinea) + 1) {
            // Example: a measured height of 300 and a line height of 40 give 300 / 40 + 1 = 8, so
            // the loop draws 7 lines at y 45, 85, and on up to 285.
            cantidadLineasMostradas = (alturaInicialLabel / incrementoPixelesLinea) + 1;
        }

		for (int i = 1; i < cantidadLineasMostradas; i++)
		{
            contador += incrementoPixelesLinea;
			canvas.drawLine(0, contador, getRight(), contador, paintFore);
			canvas.save();
		}
		// The view's content is painted a second time, now on top of the ruled lines.
		super.onDraw(canvas);
		canvas.restore();
	}

}
