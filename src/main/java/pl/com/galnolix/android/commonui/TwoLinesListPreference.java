/*
 * Shows a ListPreference whose dialog rows carry a title, a subtitle and a radio button.
 * onPrepareDialogBuilder copies the entries, values, subtitles and the current value's index into
 * fields, and the adapter's getView reads those fields for each row. Tapping a row or its radio
 * button stores that row's index, records the positive button and dismisses the dialog.
 * onDialogClosed then turns the index into an entry value and saves it if the change listener
 * accepts it.
 */
package pl.com.galnolix.android.commonui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import pl.com.galnolix.utilitiesandroid.R;

public class TwoLinesListPreference extends ListPreference{
  
	private CharSequence[] mEntries;
	private CharSequence[] mEntryValues;
	private CharSequence[] mEntriesSubtitles;
	private String mValue;
	private int mClickedDialogEntryIndex;
	
	public TwoLinesListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		super.onPrepareDialogBuilder(builder);
		
		mEntries = getEntries();
		mEntryValues = getEntryValues();
		mEntriesSubtitles = getEntriesSubtitles();
		
		mValue = getValue();
		// Must run after mValue is set above, because getValueIndex searches for mValue; a value
		// not among the entry values gives -1, so no radio button starts checked.
		mClickedDialogEntryIndex = getValueIndex();
		
		if (mEntries == null || mEntryValues == null || mEntriesSubtitles == null) {
		    throw new IllegalStateException(
		            "ListPreference requires an entries array and an entryValues array.");
		} 

		// The adapter's own list only fixes the row count; getView takes each row's text from
		// mEntries.
		String[] entries = new String[mEntries.length];
		for(int index=0; index<mEntries.length; index++) {
				entries[index] = mEntries[index].toString();
				
		}
        
			
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
        getContext(), R.layout.two_lines_list_preference_row, entries) {

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
	          ViewHolder holder;
	          // Recycled rows reuse the ViewHolder kept in the tag, so the findViewById lookups
	          // run only when a row is first inflated.
	          if (convertView == null) {
	                convertView = inflater.inflate(R.layout.two_lines_list_preference_row, null);
	                holder = new ViewHolder();
	                holder.row = (TableRow) convertView.findViewById(R.id.custom_list_view_row_table_row);
	                holder.title = (TextView) convertView.findViewById(R.id.custom_list_view_row_text_view);
	                holder.subTitle = (TextView) convertView.findViewById(R.id.custom_list_view_row_subtext_view);
	                holder.selectedIndicator = (RadioButton) convertView.findViewById(R.id.custom_list_view_row_selected_indicator);
	                convertView.setTag(holder);
	            } else {
	                holder = (ViewHolder) convertView.getTag();
	            }

			holder.title.setText(mEntries[position]);
			// mEntriesSubtitles needs at least as many items as mEntries, because it is read at
			// the same position.
			holder.subTitle.setText(mEntriesSubtitles[position]);
			final View.OnClickListener listener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mClickedDialogEntryIndex = position;
					// The positive button must be recorded before dismiss, because dismissing
					// triggers onDialogClosed, which takes positiveResult from the last button
					// recorded through onClick; reversing the two calls would close the dialog
					// without saving.
					TwoLinesListPreference.this.onClick(getDialog(), Dialog.BUTTON_POSITIVE);
					TwoLinesListPreference.this.getDialog().dismiss();
				}
			};

			 	// Set on every bind, because a recycled row could still show the check of the row
			 	// it held before; with index 2, only position 2 is checked.
			 	holder.selectedIndicator.setChecked(position==mClickedDialogEntryIndex);
				holder.selectedIndicator.setOnClickListener(listener);
				holder.row.setOnClickListener(listener);
				
			return convertView;
		}
		class ViewHolder {
			TableRow row;
			TextView title;
			TextView subTitle;
			RadioButton selectedIndicator;
		}
	};

	builder.setAdapter(adapter, this);
	// With no positive button, a choice is saved only through the row click listener.
	builder.setPositiveButton(null, null);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {

	    super.onDialogClosed(positiveResult);

	    // Example: entry values {"a","b","c"} and a tap on row 1 give "b", stored only if
	    // callChangeListener returns true.
	    if (positiveResult && mClickedDialogEntryIndex >= 0 && mEntryValues != null) {
	        String value = mEntryValues[mClickedDialogEntryIndex].toString();
	        if (callChangeListener(value)) {
	            setValue(value);
	        }
		}

	}
	
	/**
	 * Searches from the end, so with duplicate entry values the last match wins. Returns -1 for a
	 * null value. Before the dialog has first loaded mEntryValues, the current entry values are used.
	 */
	public int findIndexOfValue(String value) {
	    CharSequence[] entryValues = mEntryValues != null ? mEntryValues : getEntryValues();
	    if (value != null && entryValues != null) {
	        for (int i = entryValues.length - 1; i >= 0; i--) {
	            if (entryValues[i].equals(value)) {
	                return i;
	            }
	        }
	    }
	    return -1;
	}
	
	private int getValueIndex() {
	    return findIndexOfValue(mValue);
	}
		
	public CharSequence[] getEntriesSubtitles(){
		
		// Both device-type keys take subtitles from a string-array resource; any other key reuses
		// the entries, so each row shows its title twice.
		if(getKey().equals("Scales/DeviceType") || getKey().equals("Scales2/DeviceType")){
			
		mEntriesSubtitles =  getContext().getResources().getStringArray(R.array.preferences_scales_devicetype_listOptions_defaultParams);
		
		}else{
			
			mEntriesSubtitles = getEntries();
		}

		return mEntriesSubtitles;
		
	}
}
