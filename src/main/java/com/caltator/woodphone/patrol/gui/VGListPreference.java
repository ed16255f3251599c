/*
 * A list preference whose title is a format string filled with the label of the selected entry in
 * upper case. For a title "Mode: %s" with entry "fast" it shows "Mode: FAST", and with nothing
 * selected it shows "NULL".
 */
package com.caltator.woodphone.patrol.gui;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class VGListPreference extends ListPreference 
{
	public VGListPreference(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }

    public VGListPreference(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    public VGListPreference(Context context) 
    {
        super(context);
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
		return String.format(result, String.valueOf(this.getEntry()).toUpperCase());
	}
}
