package valrarix._engine30;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Map;

/**
 * PreferenceSaveLoad
 * 
 * A dialog preference which lets the user save or load
 * a set of preferences into named save slots.
 * 
 * Set saveslots to the names of the save slots a user can save/load.
 * Set saveprefs to the keys of the preferences to save.
 * 
 * When the user chooses load, the preferences stored in the
 * savedata string of the selected saveslot are written back.
 * 
 * When the user chooses save, the current values of the save
 * preferences are stored as a savedata string for the selected
 * saveslot.  This will overwrite old saves.
 * 
 * Values are stored as booleans, floats, integers or longs;
 * anything else is stored as its string form.
 */
public class PreferenceSaveLoad extends DialogPreference {
	/**
	 * Slot data lives under getKey() + this suffix + slot index, so with a key of "prefs" slot 2
	 * is stored as "prefs_saveload_savedata2".
	 */
	protected static final String SAVE_PREFERENCE = "_saveload_savedata";
	/**
	 * Set by onClick and read in onDialogClosed; it is reset to negative each time the dialog is
	 * built, so a dismissal that fires no button click does nothing.
	 */
	protected int 		whichButton		= DialogInterface.BUTTON_NEGATIVE;
	/**
	 * This preference persists the selected slot index as an int under its own key.
	 */
	protected int		selectedIndex	= 0;
	
	protected String[]	saveSlots		= null;
	protected String[]	prefsToSave		= null;
	
	protected String	emptyText		= "";
	protected String	saveText 		= "";
	
	public PreferenceSaveLoad(Context context, AttributeSet attribs) {
		super(context, attribs);
		
		Resources res = context.getResources();
		
		if (attribs != null) {
			TypedArray a = context.obtainStyledAttributes(attribs, R.styleable.preferenceSaveLoad, 0, 0);
			
			String string = a.getString(R.styleable.preferenceSaveLoad_loadText);
			if (string == null) {
				string = res.getString(R.string.dialog_saveload_load);
			}
			setPositiveButtonText(string);
			
			string = a.getString(R.styleable.preferenceSaveLoad_cancelText);
			if (string == null) {
				string = res.getString(R.string.dialog_saveload_cancel);
			}
			setNegativeButtonText(string);
			
			saveText = a.getString(R.styleable.preferenceSaveLoad_saveText);
			if (saveText == null) {
				saveText = res.getString(R.string.dialog_saveload_save);
			}
			
			// The empty text is appended to a slot's name when the slot holds no data, so it
			// should carry its own leading space or brackets.
			emptyText = a.getString(R.styleable.preferenceSaveLoad_emptyText);
			if (emptyText == null) {
				emptyText = "";
			}
			
			CharSequence[] cs = a.getTextArray(R.styleable.preferenceSaveLoad_saveSlots);
			if (cs != null) {
				saveSlots = new String[cs.length];
				for(int i = 0; i < saveSlots.length; i++) {
					saveSlots[i] = cs[i].toString();
				}
			}
			
			cs = a.getTextArray(R.styleable.preferenceSaveLoad_savePrefs);
			if (cs != null) {
				prefsToSave = new String[cs.length];
				for(int i = 0; i < prefsToSave.length; i++) {
					prefsToSave[i] = cs[i].toString();
				}
			}
			
			a.recycle();
		} else {
			// Without attributes the empty text stays "" and both arrays stay null until the
			// setters are called.
			setTitle(R.string.dialog_saveload_title);
			setPositiveButtonText(R.string.dialog_saveload_load);
			setNegativeButtonText(R.string.dialog_saveload_cancel);
			
			saveText = res.getString(R.string.dialog_saveload_save);
		}
	}
	
	public PreferenceSaveLoad(Context context) {
		this(context, null);
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return (a.getInteger(index, 0));
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			// A stored index may be out of range for the current slot list; onPrepareDialogBuilder
			// clamps it to 0.
			selectedIndex = getPersistedInt(selectedIndex);
		} else {
			selectedIndex = (Integer)defaultValue;
			persistInt(selectedIndex);
		}
	}
	
	public void setSaveSlots(String[] slots) {
		saveSlots = slots;
	}
	
	public void setSaveSlots(int stringArrayID) {
		saveSlots = getContext().getResources().getStringArray(stringArrayID);
	}
	
	public void setPrefsToSave(String[] prefToSave) {
		prefsToSave = prefToSave;
	}
	
	public void setPrefsToSave(int stringArrayID) {
		prefsToSave = getContext().getResources().getStringArray(stringArrayID);
	}
	
	public void setEmptyText(String str) {
		emptyText = str;
	}
	
	public void setEmptyText(int stringID) {
		emptyText = getContext().getResources().getString(stringID);
	}
	
	public void setLoadText(String str) {
		setPositiveButtonText(str);
	}
	
	public void setLoadText(int stringID) {
		setPositiveButtonText(stringID);
	}
	
	public void setSaveText(String str) {
		saveText = str;
	}
	
	public void setSaveText(int stringID) {
		saveText = getContext().getResources().getString(stringID);
	}
	
	public void setCancelText(String str) {
		setNegativeButtonText(str);
	}
	
	public void setCancelText(int stringID) {
		setNegativeButtonText(stringID);
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		whichButton = DialogInterface.BUTTON_NEGATIVE;
		// The neutral button is save and the positive button is load, matching the branches in
		// onDialogClosed.
		builder.setNeutralButton(saveText, this);
		
		ListView slotList = new ListView(getContext());
		
		if (saveSlots != null) {
			String[] saved = new String[saveSlots.length];
			SharedPreferences prefs = getSharedPreferences();
			
			if (prefs != null) {
				String key = getKey();
				
				for(int i = 0; i < saveSlots.length; i++) {
					// A missing slot and a slot holding "" are both shown as empty.
					if (!prefs.contains(key + SAVE_PREFERENCE + i) || prefs.getString(key + SAVE_PREFERENCE + i, "").contentEquals("")) {
						saved[i] = saveSlots[i] + emptyText;
					} else {
						saved[i] = saveSlots[i];
					}
				}
			} else {
				for(int i = 0; i < saveSlots.length; i++) {
					saved[i] = saveSlots[i] + emptyText;
				}
			}
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getContext(),
					android.R.layout.simple_list_item_single_choice,
					android.R.id.text1,
					saved);
			slotList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		    slotList.setTextFilterEnabled(false);
			slotList.setAdapter(adapter);
			
			// Clamping here keeps setItemChecked off rows that do not exist when the slot list has
			// shrunk.
			if (selectedIndex < 0 || selectedIndex >= saved.length) {
				selectedIndex = 0;
				if (shouldPersist()) {
					persistInt(selectedIndex);
				}
			}
			
			slotList.setSelection(selectedIndex);
			slotList.setItemChecked(selectedIndex, true);
		}
		
		slotList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The change listener and persist run only when the selection actually moves, but
				// selectedIndex is updated even when persisting is off or the listener vetoes.
				if (selectedIndex != position) {
					if (shouldPersist()) {
						if (callChangeListener(position)) {
							persistInt(position);
						}
					}
				}
				// And keep selected on every click
				selectedIndex = position;
            }
		});
		
		builder.setView(slotList);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The superclass records the button for its own positiveResult, while this class keeps the
		// raw id so that the neutral button can be told apart.
		super.onClick(dialog, which);
		whichButton = which;
	}
	
	@Override
	public void onDialogClosed(boolean positiveResult) {
		if (whichButton == DialogInterface.BUTTON_POSITIVE) {
			load(selectedIndex);
		} else if (whichButton == DialogInterface.BUTTON_NEUTRAL) {
			save(selectedIndex);
		} 
	}
	
	/**
	 * Saves prefsToSave to the saveSlot slot, overwriting the
	 * previous data in that slot.  This saves all preferences
	 * to the savedata string in one shot for the given
	 * saveslot.
	 * 
	 * @param saveSlot
	 */
	protected void save(int saveSlot) {
		SharedPreferences prefs = getSharedPreferences();
		
		if (prefs != null) {
			if (shouldPersist() && prefsToSave != null) {
				// Only keys that are present in the stored map are saved; a key in prefsToSave
				// that was never written is left out of the slot.
				Map<String,?> keys = prefs.getAll();
				String prefString = "";
				String preferenceKey = getKey();
				
				for(Map.Entry<String,?> entry : keys.entrySet()) {
					String key = entry.getKey();
					
					// The slot strings and this preference's own index are skipped so that one
					// save never nests another.
					if (key.startsWith(preferenceKey + SAVE_PREFERENCE) || key.contentEquals(preferenceKey)) {
						continue;
					}
					
					boolean foundPref = false;
					for(int i = 0; i < prefsToSave.length; i++) {
						if (prefsToSave[i].contentEquals(key)) {
							foundPref = true;
							break;
						}
					}
					
					if (!foundPref) {
						continue;
					}
					
					Object value = entry.getValue();
					// The type prefix is one character, and anything that is not one of the four
					// handled types falls back to "s" and is stored via toString.
					String prefix = "s";
					
					if (value instanceof Boolean) {
						prefix = "b";
					} else if (value instanceof Float) {
						prefix = "f";
					} else if (value instanceof Integer) {
						prefix = "i";
					} else if (value instanceof Long) {
						prefix = "l";
					}
					
					// Each entry adds "key,<type><value>," with backslashes doubled and commas in
					// the value escaped as "\,". For example, volume=0.5f gives "volume,f0.5,".
					String prefToAdd = key + "," + prefix + value.toString().replaceAll("\\\\", "\\\\\\\\").replaceAll(",", "\\\\,") + ",";
					prefString += prefToAdd;
				}
				
				// This compares references, not content; it matches only because prefString is
				// still the same "" literal when nothing was added.
				if (prefString == "") {
					return;
				}
				
				SharedPreferences.Editor editor = getEditor();
				
				if (editor != null && shouldCommit()) {
					// A save overwrites the slot; keys that were in the old slot but are absent
					// now are dropped from it.
					editor.putString(preferenceKey + SAVE_PREFERENCE + saveSlot, prefString);
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Loads prefsToSave from the saveSlot slot, overwriting
	 * current values that are found in the saveSlot's 
	 * savedata string.
	 * 
	 * @param saveSlot
	 */
	protected void load(int saveSlot) {
		SharedPreferences prefs = getSharedPreferences();
		
		if (prefs != null) {
			String prefString = prefs.getString(getKey() + SAVE_PREFERENCE + saveSlot, "");
			
			// This is a reference comparison with the "" default, so it relies on getString
			// handing back that same instance for a missing key.
			if (prefString != "") {
				// Splits the saved string at commas that don't have the escape slash \, that is
				// commas after an even run of backslashes
				String[] results = prefString.split("(?<=(?<!\\\\)(?:\\\\\\\\){0,1000}),");
				SharedPreferences.Editor editor = getEditor();
				
				if (editor != null && shouldCommit()) {
					// The entries are read as key/value pairs, and a stray odd field at the end is
					// ignored.
					for(int i = 0; i < results.length - 1; i += 2) {
						String key = results[i];
						String value = results[i + 1];
						
						// An empty value field throws here, and a malformed number throws in the
						// parse calls below.
						String type = value.substring(0, 1);
						value = value.substring(1).replaceAll("\\\\,", ",").replaceAll("\\\\\\\\", "\\\\");
						
						if (type.equals("b")) {
							editor.putBoolean(key, Boolean.parseBoolean(value));
						} else if (type.equals("f")) {
							editor.putFloat(key, Float.parseFloat(value));
						} else if (type.equals("i")) {
							editor.putInt(key, Integer.parseInt(value));
						} else if (type.equals("l")) {
							editor.putLong(key, Long.parseLong(value));
						} else {
							editor.putString(key, value);
						}
					}
					// Every restored value is applied in one commit, so no write happens if
					// parsing throws partway through.
					editor.commit();
				}
			}
		}
	}
}
