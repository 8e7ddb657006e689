/*
 * A letter variant of SpinView whose non-editable field starts at "A" and steps one letter per
 * press between "A" and "D".
 */
package com.bratero.radar60g.ui.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;

import com.bratero.radar60g.R;

import java.util.HashMap;
import java.util.Map;

public class SpinViewAlpha extends SpinView {

	public SpinViewAlpha(Context context, AttributeSet attrs) {
		super(context, attrs);
		etAmount.setInputType(InputType.TYPE_NULL);
		etAmount.setText("A");
	}

	@Override
	protected void clickHandle(View view, float step) {

		int id = view.getId();
		// The letters stop at the ends instead of wrapping, and unlike the numeric parent, a
		// message is sent even when a limit holds the value.
		int c = etAmount.getText().toString().toCharArray()[0];

		// 字母在 'A'(65) 到 'D'(68) 之间循环增减
		if( id == R.id.btnDecrease ) {
			c = c > 65 ? --c : 65;
		} else if( id == R.id.btnIncrease ) {
			c = c < 68 ? ++c : 68;
		}
		Map<Object, String> map = new HashMap<Object, String>();
		map.put(etAmount, (char)c + "");
        handler.obtainMessage(0, 1, getId(), map).sendToTarget();
	}

}
