package valrarix._engine30;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Custom preference that displays a numerical value slider in a {@link android.preference.DialogPreference}.
 */
public class PreferenceSlider extends DialogPreference implements SeekBar.OnSeekBarChangeListener
{
	// Views from dialog layout
	private SeekBar seekBar;
	private TextView valueLabel;
	
	// Values
	private int value = 0;
	/**
	 * With no attributes, min and max both stay 0, so the slider has a range of zero.
	 */
	private int min = 0;
	private int max = 0;
	
	// Slider labels
	private String minLabel = "";
	private String maxLabel = "";
	
	
	/**
	 * Carries the slider value as a string across instance-state saves, in the same string form
	 * used for persistence.
	 */
	private static class SavedState extends Preference.BaseSavedState
	{
		// Member that holds the setting's value
		String value;

		public SavedState(Parcel source)
		{
			super(source);
			// Get the current preference's value
			value = source.readString();
		}

		public SavedState(Parcelable superState)
		{
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			// Write the preference's value
			dest.writeString(value);
		}
		
		// Standard creator object using an instance of this class
		public static final Parcelable.Creator<SavedState> CREATOR =	new Parcelable.Creator<SavedState>() {
																			public SavedState createFromParcel(Parcel in) {
																				return new SavedState(in);
																			}
																			
																			public SavedState[] newArray(int size) {
																				return new SavedState[size];
																			}
																										};
	}
	
	
	public PreferenceSlider(Context context)
	{
		this(context, null);
	}
	
	
	public PreferenceSlider(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		if( attrs != null )
		{
			// The typed array must be recycled once the attributes have been read, as done below.
			TypedArray a = context.obtainStyledAttributes(	attrs,
																	ResourceIds.Styleable.preferenceSlider,
																	0, 0);
			
			// Get Attributes
			min = a.getInt(ResourceIds.Styleable.preferenceSlider_min, 0);
			max = a.getInt(ResourceIds.Styleable.preferenceSlider_max, 0);
			// getString returns null when the label attribute is absent, and that null is what the
			// label view receives.
			minLabel = a.getString(ResourceIds.Styleable.preferenceSlider_minLabel);
			maxLabel = a.getString(ResourceIds.Styleable.preferenceSlider_maxLabel);
			
			a.recycle();
		}
		
		// Dialog layout
		setPositiveButtonText(android.R.string.yes);
		setNegativeButtonText(android.R.string.cancel);

		setDialogLayoutResource(ResourceIds.LayoutRes.value_slider);
	}
	
	/** 
	 * Gets an appropriate string representation for the associated value.
	 * 
	 * @return The string version of the associated value
	 */
	protected String getValueString()
	{
		return String.valueOf(value);
	}
	
	/** 
	 * Converts from a string to the associated integer value.
	 * 
	 * @param valueString The string representation of the associated value
	 */
	protected void setValueFromString(String valueString)
	{
		// Throws NumberFormatException for null or non-numeric text, including a corrupt persisted
		// or restored string.
		value = Integer.parseInt(valueString);
	}
	
	
	@Override
	protected void onBindDialogView(View view)
	{
		super.onBindDialogView(view);
		
		seekBar = (SeekBar) view.findViewById(ResourceIds.IdRes.SliderBar);
		// The seek bar always starts at 0, so its range and progress are shifted by min. For
		// example, min 10, max 50 and value 25 give bar max 40 and progress 15.
		seekBar.setMax(max - min);
		seekBar.setProgress(value - min);
		seekBar.setOnSeekBarChangeListener(this);
		
		TextView leftLabelView= (TextView) view.findViewById(ResourceIds.IdRes.SliderLabelLeft);
		TextView rightLabelView = (TextView) view.findViewById(ResourceIds.IdRes.SliderLabelRight);
		leftLabelView.setText(minLabel);
		rightLabelView.setText(maxLabel);
		
		valueLabel = (TextView) view.findViewById(ResourceIds.IdRes.SliderLabelCenter);
		valueLabel.setText(Integer.toString(value));
	}
	

	@Override
    public void onDialogClosed(boolean positiveResult)
    {
		// If we're closing positively...
        if(positiveResult)
        {
			// Get the current value
			String valueString = getValueString();
			
			// Save the current value based on what callChangeListener returns
			if( callChangeListener(valueString) )
			{
				// If we're persistent and the user chose to persist...
				if(shouldPersist())
				{
					// Then we persist!
					persistString(valueString);
				}
			}
			else {
				// A rejected value goes back to the persisted one, as on Cancel.
				setValueFromString(getPersistedString(valueString));
			}
        }
        else {
        	// Slider moves write value immediately, so Cancel reloads the persisted string. If
        	// nothing is persisted, it falls back to the current value, and the moved value
        	// remains.
        	setValueFromString(getPersistedString(getValueString()));
        }
    }
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		// Default value from attribute, falling back to "0"
		String defaultValue = a.getString(index);
		// The default must be a string because the value is persisted with persistString.
		return (defaultValue != null) ? defaultValue : "0";
	}
	
	@Override
	public void onProgressChanged(SeekBar s, int progress, boolean byUser)
	{
		// Undoes the min offset; value changes live while dragging, before the dialog is
		// confirmed.
		value = min + progress;
		// valueLabel is only set in onBindDialogView, so this relies on the dialog having been
		// bound first.
		valueLabel.setText(Integer.toString(value));
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar s) {};
	
	@Override
	public void onStopTrackingTouch(SeekBar s) {};
	
	/**
	 * Only an exact SavedState is unpacked; null, subclasses and other state types go straight to
	 * the parent.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		// Check whether we saved the state in onSaveInstanceState()
		if( (state == null) || (!state.getClass().equals(SavedState.class)) )
		{
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		// Cast state to custom BaseSavedState and pass to parent
		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());

		// Set this Preference's associated value
		setValueFromString(myState.value);
	}


	@Override
	protected Parcelable onSaveInstanceState()
	{
		// Wraps the parent's state so that the unconfirmed slider value survives recreation.
		final Parcelable superState = super.onSaveInstanceState();
		
		// Create instance of custom BaseSavedState
		final SavedState myState = new SavedState(superState);
		
		// Set the state's value with the class member that holds current setting value
		myState.value = getValueString();
		return myState;
	}
	
	
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
	{
		String valueString = getValueString();
		
		// Support for default value assigned via android:defaultValue attribute in XML
		if( restorePersistedValue )
		{
			// Falls back to the current value when nothing has been persisted yet.
			valueString = getPersistedString(valueString);
		}
		else {
			// defaultValue comes from onGetDefaultValue, which always yields a String. It is
			// persisted at once, so later reads find it.
			valueString = (String) defaultValue;
			persistString(valueString);
		}
		
		setValueFromString(valueString);
	}
}
