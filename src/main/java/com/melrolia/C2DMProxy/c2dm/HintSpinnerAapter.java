/*
 * Spinner adapter that puts a placeholder at position 0 and shows the spinner's prompt as grey
 * hint text there. The placeholder is hidden from the drop-down list. BindToTarget must run before
 * use, since it inserts the placeholder and reads the prompt. A flag set through SetInit is
 * cleared by any touch on the spinner.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class HintSpinnerAapter extends ArrayAdapter<Object> {
	private boolean m_blInit = false;
	private String m_strHint = "";

	public HintSpinnerAapter(Context context, int textViewResourceId, Object[] objects) {
		// Copies the array into an ArrayList because insert on an Arrays.asList-backed
		// ArrayAdapter throws UnsupportedOperationException.
		super(context, textViewResourceId, new ArrayList<Object>(Arrays.asList(objects)));
	}

	public void BindToTarget(Spinner spinner, Object objFirstElement) {
		spinner.setAdapter(this);
		spinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch clears the flag. Returning false leaves normal touch handling intact.
				m_blInit = false;
				return false;
			}
		});
		this.insert(objFirstElement, 0);
		m_strHint = spinner.getPrompt().toString();
	}

	public void SetInit(boolean blInit) {
		m_blInit = blInit;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View v;
		// The placeholder becomes a zero-height, gone view, so it never appears in the drop-down.
		if (position == 0) {
			TextView tv = new TextView(getContext());
			tv.setHeight(0);
			tv.setVisibility(View.GONE);
			v = tv;
		} else {
			// Passing null instead of convertView keeps the hidden placeholder view from being
			// recycled into a real row.
			v = super.getDropDownView(position, null, parent);
		}

		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		if (position == 0) {
			TextView tv = (TextView) v.findViewById(android.R.id.text1);
			tv.setText("");
			tv.setHint(m_strHint);
			return tv;
		}
		return v;
	}

	public boolean IsSelected(Spinner spinner) {
		// Position 0 is the placeholder, so only later positions count as a real choice.
		return spinner.getSelectedItemPosition() == 0 ? false : true;
	}

	public boolean IsInit() {
		return m_blInit;
	}
}
