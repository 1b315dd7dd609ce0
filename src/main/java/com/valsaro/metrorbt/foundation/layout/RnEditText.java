package com.valsaro.metrorbt.foundation.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class RnEditText extends EditText
    {
    /** The softkeyboard key pre ime listener. */
    private SoftkeyboardKeyPreImeListener softkeyboardKeyPreImeListener;

    /**
     * Constructor
     * @param context
     */
    public RnEditText(Context context)
	{
	super(context);
	}

    /**
     * Constructor
     * @param context
     * @param attrs
     */
    public RnEditText(Context context, AttributeSet attrs)
	{
	super(context, attrs);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
	// onKeyPreIme runs for both the down and the up event of a key. Only the up event notifies
	// the listener, so one back press notifies it once. The listener is told before the IME handles
	// the key.
	if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP)
	    {
	    if (softkeyboardKeyPreImeListener != null)
		{
		softkeyboardKeyPreImeListener.onBackKeyPressed();
		}
	    }
	// The super call still runs, so default back handling, such as closing the keyboard, is not
	// blocked.
	return super.onKeyPreIme(keyCode, event);
	}

    /**
     * Sets the SoftkeyboardKeyPreImeListener
     * @param softkeyboardKeyPreImeListener
     */
    public void setSoftkeyboardKeyPreImeListener(SoftkeyboardKeyPreImeListener softkeyboardKeyPreImeListener)
	{
	// Passing null turns off notification.
	this.softkeyboardKeyPreImeListener = softkeyboardKeyPreImeListener;
	}

    /**
     * Interface to catch a soft keyboard event
     *
     */
    public interface SoftkeyboardKeyPreImeListener
	{
	void onBackKeyPressed();
	}
    }
