/*
 * Settings screen that loads one tagged string from the app's private file into five yes/no
 * spinners and three text fields, and writes it back when the update button is clicked. onCreate
 * reads the string with readUTF and pulls out each value with getXMLTagContents, using a default
 * for any missing tag. hesssettingsupdate checks the fields, rebuilds the whole string in a fixed
 * tag order and writes it with writeUTF, replacing the file. The three marker groups have no
 * controls on the page; the fields carry what onCreate read through to the save, so those values
 * are written back unchanged. Both methods spell out the same file name and tags, so renaming a
 * tag in one needs the same change in the other.
 */
package com.example.android.hess_sounds_unit_v2r5mx;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class hess_unit_settings_activity extends ActionBarActivity {
	private Toolbar	 toolbar;
	/**
	 * Each spinner shows the shared yes/no adapter, and onCreate selects position 0 only when the
	 * saved value equals the English Yes string; any other value selects position 1.
	 */
	private Spinner mFlipOrientation, mSuppressBGSound, mEnableSmartCable, mEnableSmartLocation, mVisibleSensorData;
	// The markers of a new settings file, kept when the file cannot be read.
	private String mMarker1Set = "No", mMarker1Red = "0", mMarker1Green = "0", mMarker1Blue = "0", mMarker1Clear = "0";
	private String mMarker2Set = "No", mMarker2Red = "0", mMarker2Green = "0", mMarker2Blue = "0", mMarker2Clear = "0";
	private String mMarker3Set = "No", mMarker3Red = "0", mMarker3Green = "0", mMarker3Blue = "0", mMarker3Clear = "0";

	/**
	 * Set up the settings page and load the saved settings into it
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must match the file name in hesssettingsupdate, or saved settings would never be read
		// back.
		String filename = "hesssoundssettings.txt";

		/*
		 * Set the screen layout
		 */
		setContentView(R.layout.hess_unit_settings_page);

 		toolbar = (Toolbar) findViewById(R.id.toolbar);
	    // Must run before getSupportActionBar, so that the up arrow enabled next is set on this
	    // toolbar.
	    setSupportActionBar(toolbar);
	    
	    // Support Action Bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// One adapter instance is shared by all five spinners, so all of them list the same yes/no
		// items in the same order.
		ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this, R.array.yesno_array, R.layout.hess_spinner_item);
		yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
				
		mFlipOrientation = (Spinner)findViewById(R.id.fliporientation);
		mFlipOrientation.setAdapter(yesnoAdapter);
		mSuppressBGSound = (Spinner)findViewById(R.id.suppressbgsound);
		mSuppressBGSound.setAdapter(yesnoAdapter);
		mEnableSmartCable = (Spinner)findViewById(R.id.enablesmartcable);
		mEnableSmartCable.setAdapter(yesnoAdapter);
		mEnableSmartLocation = (Spinner)findViewById(R.id.enablesmartlocation);
		mEnableSmartLocation.setAdapter(yesnoAdapter);
		mVisibleSensorData = (Spinner)findViewById(R.id.visiblesensordata);
		mVisibleSensorData.setAdapter(yesnoAdapter);
		
		/*
		 * Get device settings - try to read the hess file settings,
		 * missing tags fall back to defaults, a failed read shows an error
		 * These values will then get saved out if an update is performed
		 */
		// On first run the file does not exist, so the FileNotFoundException branch runs and
		// no saved values are loaded into the page.
		try (DataInputStream dis = new DataInputStream(openFileInput(filename))) {
			// readUTF expects the two-byte length prefix that writeUTF adds in hesssettingsupdate.
			// An empty or truncated file raises an EOFException, which the IOException branch
			// below handles.
			String settingsdata = dis.readUTF();
	
			/*
			 * Retrieve data from the settings
			 */
			String deviceaddr = getXMLTagContents(settingsdata, "<deviceaddr>", "</deviceaddr>");
			// "0000" is the same fallback the save uses for an address that is not four characters
			// long.
			if( deviceaddr==null )
				deviceaddr = "0000";
			
			String fliporientation = getXMLTagContents(settingsdata, "<fliporientation>", "</fliporientation>");
			if( fliporientation==null )
				fliporientation = getResources().getString(R.string.English_YesNoArray_No);
	
			String suppressbgsound = getXMLTagContents(settingsdata, "<suppressbgsound>", "</suppressbgsound>");
			if( suppressbgsound==null )
				suppressbgsound = getResources().getString(R.string.English_YesNoArray_No);
	
			String enablesmartcable = getXMLTagContents(settingsdata, "<enablesmartcable>", "</enablesmartcable>");
			if( enablesmartcable==null )
				enablesmartcable = getResources().getString(R.string.English_YesNoArray_No);
			
			String enablesmartlocation = getXMLTagContents(settingsdata, "<enablesmartlocation>", "</enablesmartlocation>");
			if( enablesmartlocation==null )
				enablesmartlocation = getResources().getString(R.string.English_YesNoArray_No);
			
			String visiblesensordata = getXMLTagContents(settingsdata, "<visiblesensordata>", "</visiblesensordata>");
			if( visiblesensordata==null )
				visiblesensordata = getResources().getString(R.string.English_YesNoArray_No);
			
			// From here the marker fields are overwritten with the file's values so the next save
			// writes them back. A missing set tag becomes the English No resource string rather
			// than the field's literal "No".
			mMarker1Set = getXMLTagContents(settingsdata, "<marker1set>", "</marker1set>");
			if( mMarker1Set==null )
				mMarker1Set = getResources().getString(R.string.English_YesNoArray_No);
			
			mMarker1Red = getXMLTagContents(settingsdata, "<marker1red>", "</marker1red>");
			if( mMarker1Red==null )
				mMarker1Red = "0";
			
			mMarker1Green = getXMLTagContents(settingsdata, "<marker1green>", "</marker1green>");
			if( mMarker1Green==null )
				mMarker1Green = "0";
			
			mMarker1Blue = getXMLTagContents(settingsdata, "<marker1blue>", "</marker1blue>");
			if( mMarker1Blue==null )
				mMarker1Blue = "0";
			
			mMarker1Clear = getXMLTagContents(settingsdata, "<marker1clear>", "</marker1clear>");
			if( mMarker1Clear==null )
				mMarker1Clear = "0";
			
			mMarker2Set = getXMLTagContents(settingsdata, "<marker2set>", "</marker2set>");
			if( mMarker2Set==null )
				mMarker2Set = getResources().getString(R.string.English_YesNoArray_No);
			
			mMarker2Red = getXMLTagContents(settingsdata, "<marker2red>", "</marker2red>");
			if( mMarker2Red==null )
				mMarker2Red = "0";
			
			mMarker2Green = getXMLTagContents(settingsdata, "<marker2green>", "</marker2green>");
			if( mMarker2Green==null )
				mMarker2Green = "0";
			
			mMarker2Blue = getXMLTagContents(settingsdata, "<marker2blue>", "</marker2blue>");
			if( mMarker2Blue==null )
				mMarker2Blue = "0";
			
			mMarker2Clear = getXMLTagContents(settingsdata, "<marker2clear>", "</marker2clear>");
			if( mMarker2Clear==null )
				mMarker2Clear = "0";
			
			mMarker3Set = getXMLTagContents(settingsdata, "<marker3set>", "</marker3set>");
			if( mMarker3Set==null )
				mMarker3Set = getResources().getString(R.string.English_YesNoArray_No);
			
			mMarker3Red = getXMLTagContents(settingsdata, "<marker3red>", "</marker3red>");
			if( mMarker3Red==null )
				mMarker3Red = "0";
			
			mMarker3Green = getXMLTagContents(settingsdata, "<marker3green>", "</marker3green>");
			if( mMarker3Green==null )
				mMarker3Green = "0";
			
			mMarker3Blue = getXMLTagContents(settingsdata, "<marker3blue>", "</marker3blue>");
			if( mMarker3Blue==null )
				mMarker3Blue = "0";
			
			mMarker3Clear = getXMLTagContents(settingsdata, "<marker3clear>", "</marker3clear>");
			if( mMarker3Clear==null )
				mMarker3Clear = "0";
			
			// The two ids default to "0", the same value the save writes for an empty, negative or
			// non-numeric entry.
			String vid = getXMLTagContents(settingsdata, "<extravendorid>", "</extravendorid>");
			String pid = getXMLTagContents(settingsdata, "<extraproductid>", "</extraproductid>");
			
			if( vid==null )
				vid = "0";
			if( pid==null )
				pid = "0";

			// Device Settings
			// Update editable details
			EditText editDeviceAddr = (EditText)findViewById(R.id.deviceaddr);
			// The file's text goes into the field as stored, with no length check; the check
			// happens only on save.
			editDeviceAddr.setText(deviceaddr);
			
			EditText editVendorID = (EditText)findViewById(R.id.vendorid);
			editVendorID.setText(vid);
			
			EditText editProductID = (EditText)findViewById(R.id.productid);
			editProductID.setText(pid);
			
			// Selection depends on exact string equality. For example, a stored "yes" in a
			// different case would not match and would select position 1.
			if( fliporientation.equals( getResources().getString(R.string.English_YesNoArray_Yes)) ) {
				mFlipOrientation.setSelection(0);
			} else {
				mFlipOrientation.setSelection(1);
			}
			
			if( suppressbgsound.equals( getResources().getString(R.string.English_YesNoArray_Yes)) ) {
				mSuppressBGSound.setSelection(0);
			} else {
				mSuppressBGSound.setSelection(1);
			}
			
			if( enablesmartcable.equals( getResources().getString(R.string.English_YesNoArray_Yes)) ) {
				mEnableSmartCable.setSelection(0);
			} else {
				mEnableSmartCable.setSelection(1);
			}
			
			if( enablesmartlocation.equals( getResources().getString(R.string.English_YesNoArray_Yes)) ) {
				mEnableSmartLocation.setSelection(0);
			} else {
				mEnableSmartLocation.setSelection(1);
			}
			
			if( visiblesensordata.equals( getResources().getString(R.string.English_YesNoArray_Yes)) ) {
				mVisibleSensorData.setSelection(0);
			} else {
				mVisibleSensorData.setSelection(1);
			}

		} catch ( FileNotFoundException e ) {
			Toast.makeText( this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
		} catch ( IOException e ) {
			// Reaching this branch means readUTF failed, so none of the values were parsed. The
			// fields and spinners keep their layout defaults, and the markers keep their initial
			// values.
			Toast.makeText( this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
        }
	}
	
	/*
	 * Enable the supporting action bar up navigation function
	 */
	@Override
    public boolean onSupportNavigateUp(){
        // Closes this screen and returns true to report that up navigation was handled. Unsaved
        // changes are discarded.
        finish();
        return true;
    }
	
	/**
	 * On click of the update button, the settings are written to the app settings file
	 * @throws IOException 
	 */
	public void hesssettingsupdate() throws IOException {
		EditText editDeviceAddr = (EditText)findViewById(R.id.deviceaddr);
		EditText editVendorID = (EditText)findViewById(R.id.vendorid);
		EditText editProductID = (EditText)findViewById(R.id.productid);

		//hess sound unit settings update
		// Device settings
		String updatedDeviceAddr = editDeviceAddr.getText().toString();
		// Only the length is checked, not the characters. For example, "12" becomes "0000", while
		// "abcd" is kept as typed.
		if( updatedDeviceAddr.length()!=4 ) {
			updatedDeviceAddr = "0000";
		}
		// Writes the corrected value back into the field so the screen shows what is about to be
		// saved.
		editDeviceAddr.setText(updatedDeviceAddr);

		String updatedFlipOrientation = getResources().getString(R.string.English_YesNoArray_No);
		// The selection is compared with the displayed YesNoArray_Yes text, but the
		// English_YesNoArray values are what get stored. This keeps the file in the form that
		// onCreate compares against.
		if( mFlipOrientation.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes)) ) {
			updatedFlipOrientation = getResources().getString(R.string.English_YesNoArray_Yes);
		}

		String updatedSuppressBGSound = getResources().getString(R.string.English_YesNoArray_No);
		if( mSuppressBGSound.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes)) ) {
			updatedSuppressBGSound = getResources().getString(R.string.English_YesNoArray_Yes);
		}

		String updatedEnableSmartCable = getResources().getString(R.string.English_YesNoArray_No);
		if( mEnableSmartCable.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes)) ) {
			updatedEnableSmartCable = getResources().getString(R.string.English_YesNoArray_Yes);
		}

		String updatedEnableSmartLocation = getResources().getString(R.string.English_YesNoArray_No);
		if( mEnableSmartLocation.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes)) ) {
			updatedEnableSmartLocation = getResources().getString(R.string.English_YesNoArray_Yes);
		}

		String updatedVisibleSensorData = getResources().getString(R.string.English_YesNoArray_No);
		if( mVisibleSensorData.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes)) ) {
			updatedVisibleSensorData = getResources().getString(R.string.English_YesNoArray_Yes);
		}

		String updatedVendorID = editVendorID.getText().toString();
		String updatedProductID = editProductID.getText().toString();
		
		try {
			// A valid, non-negative number is kept exactly as typed, so "007" is saved as "007".
			// Text that is empty, not a number, or outside the int range throws and falls back to
			// "0".
			int vid = Integer.parseInt(updatedVendorID);
			// For example, "-5" parses to -5, is clamped to 0, and is saved and shown as "0".
			if( vid < 0 ) {
				vid = 0;
				updatedVendorID = String.valueOf(vid);
				editVendorID.setText(updatedVendorID);
			}
		} catch (NumberFormatException e) {
			updatedVendorID = "0";
			editVendorID.setText(updatedVendorID);
		}

		try {
			// Same rules as the vendor id. For example, "abc" fails to parse and becomes "0".
			int pid = Integer.parseInt(updatedProductID);
			if( pid < 0 ) {
				pid = 0;
				updatedProductID = String.valueOf(pid);
				editProductID.setText(updatedProductID);
			}
		} catch (NumberFormatException e) {
			updatedProductID = "0";
			editProductID.setText(updatedProductID);
		}
		
		String filename = "hesssoundssettings.txt";
		/*
		 * Build the single String to write out
		 */
		String tofile = "<deviceaddr>" + updatedDeviceAddr + "</deviceaddr>";
		tofile = tofile + "<fliporientation>" + updatedFlipOrientation + "</fliporientation>";
		tofile = tofile + "<suppressbgsound>" + updatedSuppressBGSound + "</suppressbgsound>";
		tofile = tofile + "<enablesmartcable>" + updatedEnableSmartCable + "</enablesmartcable>";
		tofile = tofile + "<enablesmartlocation>" + updatedEnableSmartLocation + "</enablesmartlocation>";
		tofile = tofile + "<visiblesensordata>" + updatedVisibleSensorData + "</visiblesensordata>";
		// The marker values come straight from the fields, either as loaded in onCreate or still
		// at their initial values if the read failed.
		tofile = tofile + "<marker1set>" + mMarker1Set + "</marker1set>";
		tofile = tofile + "<marker1red>" + mMarker1Red + "</marker1red>";
		tofile = tofile + "<marker1green>" + mMarker1Green + "</marker1green>";
		tofile = tofile + "<marker1blue>" + mMarker1Blue + "</marker1blue>";
		tofile = tofile + "<marker1clear>" + mMarker1Clear + "</marker1clear>";
		tofile = tofile + "<marker2set>" + mMarker2Set + "</marker2set>";
		tofile = tofile + "<marker2red>" + mMarker2Red + "</marker2red>";
		tofile = tofile + "<marker2green>" + mMarker2Green + "</marker2green>";
		tofile = tofile + "<marker2blue>" + mMarker2Blue + "</marker2blue>";
		tofile = tofile + "<marker2clear>" + mMarker2Clear + "</marker2clear>";
		tofile = tofile + "<marker3set>" + mMarker3Set + "</marker3set>";
		tofile = tofile + "<marker3red>" + mMarker3Red + "</marker3red>";
		tofile = tofile + "<marker3green>" + mMarker3Green + "</marker3green>";
		tofile = tofile + "<marker3blue>" + mMarker3Blue + "</marker3blue>";
		tofile = tofile + "<marker3clear>" + mMarker3Clear + "</marker3clear>";
		tofile = tofile + "<extravendorid>" + updatedVendorID + "</extravendorid>";
		tofile = tofile + "<extraproductid>" + updatedProductID + "</extraproductid>";
		
		// MODE_PRIVATE creates the file, or replaces its previous contents, in the app's private
		// storage.
		try (DataOutputStream dos = new DataOutputStream(openFileOutput(filename, Context.MODE_PRIVATE))) {
            // writeUTF adds a two-byte length prefix, which limits the encoded string to 65535
            // bytes. A longer string throws UTFDataFormatException, which the IOException branch
            // handles.
            dos.writeUTF(tofile);
            dos.close();
            
			// Shown only after writeUTF has returned without an exception.
			Toast.makeText( this, getResources().getString(R.string.System_SettingsUpdated), Toast.LENGTH_SHORT).show();
		} catch ( FileNotFoundException e ) {
			Toast.makeText( this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
		} catch ( IOException e ) {
			Toast.makeText( this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
        }
	}

	/**
	 * On click of the update button, the settings are written to the app settings file
	 * @param v the clicked view
	 */
	public void onSettingsUpdateClick(View v) {
		//on click of update
		try {
			// hesssettingsupdate declares IOException, so the call has to be wrapped. Its own
			// write errors are caught inside it and shown as toasts.
			hesssettingsupdate();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Retrieve data contents from the passed xml string
	 * @param data the settings string
	 * @param startTag the opening tag
	 * @param endTag the closing tag
	 * @return the text between the tags, or null if either tag is missing
	 */
	public String getXMLTagContents(String data, String startTag, String endTag ) {
		String tagContents = null;
		
		// indexOf finds the first occurrence, so if a tag appears more than once, only the first
		// pair is used.
		final int taStart = data.indexOf(startTag);
		int taEnd = data.indexOf(endTag);
		
		// If either tag is missing, the method returns null, and each caller replaces that null
		// with a default. Tags that are present but empty give "" rather than null.
		if( taStart>=0 && taEnd>=0 ) {
			// For example, for "<a>12</a>" with "<a>" and "</a>", taStart is 0 and taEnd is 5,
			// giving substring(3, 5) = "12". If the end tag comes before the start tag, the begin
			// index exceeds the end index and substring throws.
			tagContents = data.substring(taStart + startTag.length(), taEnd);
		}
		
		return tagContents;
	}
    
}
