/*
 * Lets the user pick an integer between a minimum and a maximum with a seek bar in a dialog,
 * keeping the working value as an int but persisting it as a decimal string. onSetInitialValue
 * loads the stored string through setValue, onBindDialogView maps the min..max range onto the seek
 * bar, onProgressChanged updates the value live while dragging, and onDialogClosed either persists
 * it or reverts to the stored string. Instance state carries the in-dialog value across
 * re-creation.
 */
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
 * PreferenceSlider
 * 
 * Yet another DialogPreference for the Preference Activity.
 * 
 * This one brings up a slider that lets you choose between 
 * mMinValue and mMaxValue.
 */
public class PreferenceSlider extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Changes while the user drags, before any confirmation; getValue and setValue convert it to
	 * and from the persisted string.
	 */
	private int			mCurrentValue	= 0;
	private int			mMinValue		= 0;
	private int			mMaxValue		= 0;
	private String		mMinLabel		= "";
	private String		mMaxLabel		= "";
	
	/**
	 * Both views are set in onBindDialogView, and onProgressChanged writes to mCurrentView, so
	 * binding must happen before any progress callback.
	 */
	private SeekBar		mSeekBar;
	private TextView	mCurrentView;
	
	public PreferenceSlider(Context context) {
    	this(context, null);
    }
	
	public PreferenceSlider(Context context, AttributeSet attribs) {
		super(context, attribs);
		
		if (attribs != null) {
			TypedArray a = context.obtainStyledAttributes(attribs, R.styleable.preferenceSlider, 0, 0);
			
			// Both bounds default to 0, which gives a range of zero width when the attributes are
			// absent.
			mMinValue = a.getInt(R.styleable.preferenceSlider_min, 0);
			mMaxValue = a.getInt(R.styleable.preferenceSlider_max, 0);
			mMinLabel = a.getString(R.styleable.preferenceSlider_minLabel);
			mMaxLabel = a.getString(R.styleable.preferenceSlider_maxLabel);
			
			a.recycle();
		}
		
		setPositiveButtonText(android.R.string.yes);
		setNegativeButtonText(android.R.string.cancel);
		setDialogLayoutResource(R.layout.value_slider);
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		// The default stays a string because the value is persisted as a string; a missing default
		// becomes "0".
		String defaultValue = ta.getString(index);
		if (defaultValue == null) {
			defaultValue = "0";
		}
		return defaultValue;
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// The current value is the fallback when nothing is stored; setValue uses
		// Integer.parseInt, so a non-numeric stored or default string throws
		// NumberFormatException.
		String svalue = getValue();
		if (restoreValue) {
			svalue = getPersistedString(svalue);
		} else {
			svalue = (String)defaultValue;
			persistString(svalue);
		}
		setValue(svalue);
	}
	
	public void setMinValue(int minValue) {
		mMinValue = minValue;
	}
	
	public void setMaxValue(int maxValue) {
		mMaxValue = maxValue;
	}
	
	public void setMinLabel(String minLabel) {
		mMinLabel = minLabel;
	}
	
	public void setMinLabel(int minLabelID) {
		mMinLabel = getContext().getResources().getString(minLabelID);
	}
	
	public void setMaxLabel(String maxLabel) {
		mMaxLabel = maxLabel;
	}
	
	public void setMaxLabel(int maxLabelID) {
		mMaxLabel = getContext().getResources().getString(maxLabelID);
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		mSeekBar = (SeekBar) view.findViewById(R.id.SliderBar);
		// The seek bar always starts at 0, so the range is shifted by the minimum: min 10, max 50
		// and value 30 give max 40 and progress 20.
		mSeekBar.setMax(mMaxValue - mMinValue);
		mSeekBar.setProgress(mCurrentValue - mMinValue);
		mSeekBar.setOnSeekBarChangeListener(this);
		
		TextView left = (TextView) view.findViewById(R.id.SliderLabelLeft);
		TextView right = (TextView) view.findViewById(R.id.SliderLabelRight);
		left.setText(mMinLabel);
		right.setText(mMaxLabel);
		
		mCurrentView = (TextView) view.findViewById(R.id.SliderLabelCenter);
		// The centre label shows the absolute value, not the shifted progress.
		mCurrentView.setText(Integer.toString(mCurrentValue));
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		
		final SavedState myState = new SavedState(superState);
		// Captures the value as it stands in the dialog, confirmed or not, so it survives
		// re-creation.
		myState.value = getValue();
		
		return myState;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only an exact SavedState is unpacked; any other state goes straight to the superclass.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			super.onRestoreInstanceState(state);
			return;
		}
		
		SavedState myState = (SavedState)state;
		super.onRestoreInstanceState(myState.getSuperState());
		setValue(myState.value);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Undoes the shift from onBindDialogView: progress 20 with min 10 gives 30.
		mCurrentValue = mMinValue + progress;
		mCurrentView.setText(Integer.toString(mCurrentValue));
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}
	
	@Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // The value already holds the last drag position; the change listener may veto it.
            String newValue = getValue();
            if (callChangeListener(newValue)) {
                if (shouldPersist()) {
                    persistString(newValue);
                }
            } else {
                // A rejected value is dropped like a cancelled drag.
                setValue(getPersistedString(newValue));
            }
        } else {
            // Cancelling restores the persisted string, falling back to the current value if
            // nothing is stored.
            setValue(getPersistedString(getValue()));
        }
    }
    
    protected void setValue(String value) {
        mCurrentValue = Integer.parseInt(value);
    }

    protected String getValue() {
        return String.valueOf(mCurrentValue);
    }
	
	/**
	 * Parcel layout is the superclass state followed by one string; the reading constructor must
	 * read in the order writeToParcel writes.
	 */
	private static class SavedState extends Preference.BaseSavedState {
        String value;

        public SavedState(Parcel source) {
            super(source);
            value = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(value);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
	}
}
