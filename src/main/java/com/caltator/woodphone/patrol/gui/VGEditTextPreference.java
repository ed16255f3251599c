/*
 * An edit-text preference whose title is a format string filled with the current value in upper
 * case. A title "Server: %s" with text "abc" shows "Server: ABC", and a null text shows "NULL"
 * because of String.valueOf.
 */
package com.caltator.woodphone.patrol.gui;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class VGEditTextPreference extends EditTextPreference 
{
	public VGEditTextPreference(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }

    public VGEditTextPreference(Context ctxt, AttributeSet attrs) 
    {
        super(ctxt, attrs);
    }

    public VGEditTextPreference(Context ctxt) 
    {
        super(ctxt);
    }

	@Override
	public CharSequence getSummary() 
	{
		return super.getSummary().toString();
	}

	@Override
	public CharSequence getTitle() 
	{
		String result = super.getTitle().toString();
		return String.format(result, String.valueOf(this.getText()).toUpperCase());
	}
}
