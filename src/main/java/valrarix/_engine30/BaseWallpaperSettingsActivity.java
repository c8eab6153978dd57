package valrarix._engine30;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager.OnActivityResultListener;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Base settings screen for a wallpaper. It lets a preference pick a custom image (optionally
 * cropped in an editor dialog) and install a ringtone. Subclasses must supply getGlobalPrefs.
 */
public abstract class BaseWallpaperSettingsActivity extends PreferenceActivity
{
	public static final int REQUESTCODE_PREF_IMAGE = 1;
	public static final int DIALOG_RINGTONE = 401;
	/**
	 * Suffix added to the stored image name when the old value lacks it, so a new pick writes a
	 * different cache file than the one the wallpaper may still be reading.
	 */
	private static final String CUSTOM_IMAGE_ALT_TAG = "_cstalt";
	
	protected Context context;
	protected Dialog loadingDialog = null;
	private Uri selectedImageURI;
	protected ArrayList<OnActivityResultListener> activityResultListeners = null;
	/**
	 * Request codes for other activities start at 500 so they never collide with
	 * REQUESTCODE_PREF_IMAGE or DIALOG_RINGTONE.
	 */
	private int activityResultRequestCode = 500;
	
	// State when the user comes in to select a custom image
	private Preference currentPref = null;
	/**
	 * An aspect ratio of 0 or less means no crop editor; the picked image is copied as is.
	 */
	private float currentPrefAspectRatio = 0.0f;
	private int currentPrefDialogTitleResID = 0;
	private float currentPrefMinScale = 0.25f;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle)
	{
		// The app context is set before super.onCreate so anything the base class creates can
		// already use AppContext.
		AppContext.setContext(this);
		super.onCreate(icicle);
		context = this;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Dismiss any dialog if necessary
		if (loadingDialog != null)
			loadingDialog.dismiss();
	}
	
	/**
	 * onCreateDialog
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		Dialog dialog = null;
		
		switch (id)
		{
		case DIALOG_RINGTONE:
			// These keys must match the ones put in the Bundle by
			// PrefButtonInstallRingtoneListener.
			String internalFileName = args.getString("internalFileName");
			int toneResourceID = args.getInt("toneResourceID");
			int toneDisplayNameID = args.getInt("toneDisplayNameID");
			int toneSetMessageID = args.getInt("toneSetMessageID");
			dialog = new DialogRingtone(context, internalFileName, toneResourceID, toneDisplayNameID, toneSetMessageID);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	protected abstract SharedPreferences getGlobalPrefs();
	
	/**
	 * We add an onActivityResult listener so we can run activity result code for other
	 * activities in order to process their results.  Similarly, if we're done with our awaiting
	 * activity result, we can remove a listener from the list.  Because it is used not only
	 * by this preference activity but also any subclasses of the abstract base class, I make
	 * it synchronized so we don't get any synchronization errors.
	 * @param listener
	 */
	protected synchronized void registerActivityResultListener(OnActivityResultListener listener)
	{
		if (listener != null)
		{
			if (activityResultListeners == null)
			{
				activityResultListeners = new ArrayList<OnActivityResultListener>();
			}
			// A listener that is already registered is not added again, so it will not run twice
			// for one result.
			if (!activityResultListeners.contains(listener))
			{
				activityResultListeners.add(listener);
			}
		}
	}

	protected synchronized void unregisterActvityResultListener(OnActivityResultListener listener)
	{
		if (listener != null)
		{
			if ((activityResultListeners != null) && (activityResultListeners.contains(listener)))
			{
				activityResultListeners.remove(listener);
			}
		}
	}
	/**
	 * This exists so we can get unique request codes for other activities besides ourself.
	 * Increments the activityResultRequestCode so the next time we call it, it returns a new
	 * request code.
	 * @return a new request code
	 */
	public synchronized int getNextActivityRequestCode()
	{
		// Returns the current value and then increments it: the first call gives 500, the next
		// gives 501.
		return activityResultRequestCode++;
	}
	
	
	/**
	 * getImageFromBrowser
	 * Opens an image chooser and remembers the settings for the preference being edited.
	 * @param requestCode
	 */
	private void getImageFromBrowser(int requestCode, Preference p, float aspectRatio, int dialogTitleResID, float minScale)
	{
		// Do all the Intent startup stuff
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		
		// Editing state is kept in fields because the result comes back later in onActivityResult.
		// Only one pick can be pending at a time; a second click overwrites the first.
		currentPref = p;
		currentPrefAspectRatio = aspectRatio;
		currentPrefDialogTitleResID = dialogTitleResID;
		currentPrefMinScale = minScale;
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);
	}
	
	/**
	 * onActivityResult
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
			
		// Listeners are walked in order of registration, and the first one that returns true stops
		// the walk. The image handling below still runs whatever the listeners return.
		synchronized (this) {
			if (activityResultListeners != null)
			{
				for (OnActivityResultListener listener : activityResultListeners)
				{
					if (listener.onActivityResult(requestCode, resultCode, data))
						break;
				}
			}
		}

		// Only handle a successful custom image pick here
		if ((resultCode == RESULT_OK) && (requestCode == REQUESTCODE_PREF_IMAGE))
		{
			try
			{
				boolean validUri = false;
				String origPath = "";
				// data may be null; the outer catch then swallows the NullPointerException and
				// logs it.
				selectedImageURI = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
				Cursor cursor = context.getContentResolver().query(selectedImageURI, proj, null, null, null);
				try
				{
					if (cursor != null) {
						// Providers without a file path column still give a usable content URI.
						int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						final String contentUriHost = selectedImageURI.getHost();
						
						// On API 17 and below, only gallery content URIs are treated as content
						boolean isContentURI = false;
						// On API 17 and below only gallery content URIs count as content; other
						// content URIs fall through to the file path taken from the DATA column.
						if (android.os.Build.VERSION.SDK_INT <= 17)
						{
							if (TextUtils.equals(selectedImageURI.getScheme(), ContentResolver.SCHEME_CONTENT) &&
								(contentUriHost.contains("gallery3d") && contentUriHost.contains("android")))
								isContentURI = true;
						}
						else
						{
							isContentURI = TextUtils.equals(selectedImageURI.getScheme(), ContentResolver.SCHEME_CONTENT);
						}
						if (isContentURI)
						{
							// Get the column display name.
							if (cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME) != -1)
								validUri = true;		
						}
						else
							origPath = cursor.getString(column_index);
					}
					else if (selectedImageURI != null && selectedImageURI.toString().length() > 0)
						validUri = true;
				}
				catch (Exception e1) {}
				finally
				{
					if (cursor != null)
						cursor.close();
				}
	
				SysLog.writeD("Got image URI [" + selectedImageURI + "], resolved to [" + origPath + "], valid URI [" + validUri + "]");
				// With no remembered preference (the activity was recreated meanwhile) the global
				// preferences are read, and the check on currentPref below skips the save.
				SharedPreferences prefs = (currentPref != null) ? currentPref.getSharedPreferences() : getGlobalPrefs();
				if (prefs == null)
				{
					SysLog.writeV("ERROR: Preferences was null!  Did you fail to override getGlobalPrefs?");
				}
				else if (currentPref != null && (!TextUtils.isEmpty(origPath) || validUri))
				{
					// Retrieve the old filename and derive the new one from the preference key
					String oldFilename = prefs.getString(currentPref.getKey(), "");
					String filename = currentPref.getKey();
					// If the old name has the suffix, the new name drops it, so saves alternate
					// between key and key plus suffix. For example, "bg" becomes "bg_cstalt",
					// which then becomes "bg" again.
					if (!oldFilename.contains(CUSTOM_IMAGE_ALT_TAG))
						filename += CUSTOM_IMAGE_ALT_TAG;
						
					// A valid URI is loaded in the background, a plain file path is handled directly
					if (validUri)
					{
						final String newFilename = filename;
						// Any earlier loading dialog is dismissed first so only one spinner is
						// tracked in loadingDialog.
						if (loadingDialog != null)
							loadingDialog.dismiss();
						
						ProgressDialog dialog = new ProgressDialog(context);
						dialog.setCancelable(false);
						dialog.setMessage(AppContext.getResources().getString(R.string.loading_dialog_message));
						dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						loadingDialog = dialog;
						loadingDialog.show();
						
						// Decoding or copying from a URI may be slow, so it runs off the UI
						// thread. editAndSaveImage moves itself back to the UI thread.
						new Thread(new Runnable() {
							public void run() {
								try
								{
									String uriHost = selectedImageURI.getHost();
									
									// On API 17 and below, only gallery content URIs are treated as content
									boolean isContentURI = false;
									// Repeats the API 17 rule from above, because the URI is
									// classified again on this thread.
									if (android.os.Build.VERSION.SDK_INT <= 17)
									{
										isContentURI =
												TextUtils.equals(selectedImageURI.getScheme(), ContentResolver.SCHEME_CONTENT) &&
												(uriHost.contains("gallery3d") && uriHost.contains("android"));
									}
									else
									{
										isContentURI = TextUtils.equals(selectedImageURI.getScheme(), ContentResolver.SCHEME_CONTENT);
									}
									if (isContentURI)
									{
										if (currentPrefAspectRatio > 0)
										{
											Bitmap b = null;
											
											try
											{
												b = TextureManager.getSizedArbitraryBitmapFromContent(context, selectedImageURI);
											}
											catch (Exception e)
											{
												b = null;
											}
											
											// A null bitmap makes editAndSaveImage do nothing, so
											// a failed decode leaves the stored image unchanged.
											editAndSaveImage(newFilename, b);
										}
										else
										{
											saveImage(newFilename, new DoCopyOperation() {
												public void doCopyOperation() {
													TextureManager.copyImageContentToCache(context, selectedImageURI, newFilename);
												}
											});
										}
									}
									else
									{
										if (currentPrefAspectRatio > 0)
										{
											Bitmap b = null;
											try
											{
												b = TextureManager.getSizedArbitraryBitmapFromUri(selectedImageURI);
											}
											catch (Exception e) {
												b = null;
											}
											
											editAndSaveImage(newFilename, b);
										}
										else
										{
											saveImage(newFilename, new DoCopyOperation() {
												public void doCopyOperation() {
													TextureManager.copyImageUriToCache(context, selectedImageURI, newFilename);
												}
											});
										}
									}
								}
								catch (Exception e)
								{
									SysLog.writeD("ERROR: Problem getting Picasa image result!");
									e.printStackTrace();
								}
								
								// Dismiss the progress dialog
								if (loadingDialog != null)
								{
									loadingDialog.dismiss();
									loadingDialog = null;
								}
							}							
						}).start();
					}
					else if (currentPrefAspectRatio > 0)
					{
						Bitmap b = null;
						try
						{
							b = TextureManager.getSizedArbitraryBitmap(origPath);
						}
						catch (Exception e) {
							b = null;
						}
						editAndSaveImage(filename, b);
					}
					else
					{
						// Copy the original file to our internal storage location
						final String originalPath = origPath;
						final String newFilename = filename;
						saveImage(newFilename, new DoCopyOperation() {
							public void doCopyOperation() {
								TextureManager.copyImageToCache(context, originalPath, newFilename);
							}
						});
					}
				}
			}
			catch (Exception e)
			{
				SysLog.writeD("ERROR: Problem getting image result!");
				e.printStackTrace();
			}
		}
	}
	
	private interface DoCopyOperation
	{
		void doCopyOperation();
	}
	
	/**
	 * Both cache names for the key are deleted before the copy, so only the new file remains. The
	 * preference is updated last, after the file exists.
	 */
	private void saveImage(String filename, DoCopyOperation doCopyOperation)
	{
		TextureManager.deleteCachedImage(context, currentPref.getKey());
		TextureManager.deleteCachedImage(context, currentPref.getKey() + CUSTOM_IMAGE_ALT_TAG);
		
		if (doCopyOperation != null)
			doCopyOperation.doCopyOperation();
		
		// Update the preferences with the new filename
		SharedPreferences.Editor e = currentPref.getSharedPreferences().edit();
		e.putString(currentPref.getKey(), filename);
		e.commit();		
	}
	
	private void editAndSaveImage(final String filename, final Bitmap source)
	{
		if (source != null)
		{
			// The editor dialog must be created and shown on the UI thread, because this may be
			// called from the loader thread.
			runOnUiThread(new Runnable() {
				public void run() {
					// Get a resource ID for the dialog title if we didn't specific one already
					int dialogTitleResID = currentPrefDialogTitleResID;
					// With no title given, the title falls back to the string resource named
					// dialog_image_editor_title.
					if (dialogTitleResID <= 0)
						dialogTitleResID = context.getResources().getIdentifier("dialog_image_editor_title", "string", context.getPackageName());
					
					// Create the dialog
					final DialogImageEditor dialogImageEditor = new DialogImageEditor(context);
					dialogImageEditor.setAspectRatio(currentPrefAspectRatio);
					dialogImageEditor.setTitle(dialogTitleResID);
					dialogImageEditor.setMinScale(currentPrefMinScale);
					dialogImageEditor.setBitmap(source);
					dialogImageEditor.setOnDismissListener(new OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							final Bitmap modifiedBitmap = dialogImageEditor.getModifiedBitmap();
							final Bitmap originalBitmap = dialogImageEditor.getBitmap();
							
							// Recycle the original bitmap for good measure
							originalBitmap.recycle();
							dialogImageEditor.setBitmap(null);
							
							// If the edited bitmap is valid, save it
							if (modifiedBitmap != null)
							{
								saveImage(filename, new DoCopyOperation() {
									public void doCopyOperation() {
										TextureManager.copyBitmapToCache(context, modifiedBitmap, filename);
									}
								});
							}
						}
					});
					dialogImageEditor.show();
				}
			});
		}
	}
	
	/**
	 * PrefButtonImageCustomListener
	 * An inner class that lets the user choose an image.
	 */
	public class PrefButtonImageCustomListener implements OnPreferenceClickListener {
		/**
		 * Picks, crop settings and the tooltip for one image preference. Each constructor chains
		 * to the shorter one, so unset options keep these defaults.
		 */
		private int _requestCode = REQUESTCODE_PREF_IMAGE;
		private String _tooltip = null;
		private float aspectRatio = 0.0f;
		private int dialogTitleResID = 0;
		private float minScale = 0.25f;
		
		public PrefButtonImageCustomListener(int requestCode, int tooltip) {
			_requestCode = requestCode;
			
			// A tooltip of 0 means no toast is shown.
			if (tooltip != 0) {
				Resources res = getResources();
				_tooltip = res.getString(tooltip);
			}
		}
		public PrefButtonImageCustomListener(int requestCode, int tooltip, float croppedImageAspectRatio) {
			this(requestCode, tooltip);
			aspectRatio = croppedImageAspectRatio;
		}
		public PrefButtonImageCustomListener(int requestCode, int tooltip, float croppedImageAspectRatio, int dialogTitleResID) {
			this(requestCode, tooltip, croppedImageAspectRatio);
			this.dialogTitleResID = dialogTitleResID;
		}
		public PrefButtonImageCustomListener(int requestCode, int tooltip, float croppedImageAspectRatio, int dialogTitleResID, float minCropScale) {
			this(requestCode, tooltip, croppedImageAspectRatio, dialogTitleResID);
			minScale = minCropScale;
		}
		public boolean onPreferenceClick(Preference p) {
			// Choose the image
			getImageFromBrowser(_requestCode, p, aspectRatio, dialogTitleResID, minScale);
			
			// Quickly display a toast
			if (_tooltip != null) {				
				Toast msg = Toast.makeText(context, _tooltip, Toast.LENGTH_LONG);
				// The toast is centered, moved half its default x offset and 275 pixels down.
				msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, 275);
				msg.show();
			}
			
			// Returning true marks the click as handled.
			return true;
		}
	}
	
	/**
	 * Holds the ringtone details. updateFields lets the same listener be reused with new values.
	 */
	public class PrefButtonInstallRingtoneListener implements OnPreferenceClickListener {
		String internalFileName;
		int toneResourceID;
		int toneDisplayNameID;
		int toneSetMessageID;
		
		public PrefButtonInstallRingtoneListener(String ringtoneFileName, int resourceID,
				int ringtoneDisplayNameResourceID, int ringtoneSetMessageResourceID) {
			updateFields(ringtoneFileName, resourceID, ringtoneDisplayNameResourceID, ringtoneSetMessageResourceID);
		}
		public void updateFields(String ringtoneFileName, int resourceID,
				int ringtoneDisplayNameResourceID, int ringtoneSetMessageResourceID) {
			internalFileName = ringtoneFileName;
			toneResourceID = resourceID;
			toneDisplayNameID = ringtoneDisplayNameResourceID;
			toneSetMessageID = ringtoneSetMessageResourceID;
		}
		@SuppressLint("NewApi")	// Suppress the lint warning because there is handling code to prevent the Level 8 API call from crashing earlier versions
		public boolean onPreferenceClick(Preference p) {
			// showDialog with a Bundle needs API level 8, so older versions show the dialog directly
			if (android.os.Build.VERSION.SDK_INT < 8)
			{
				Dialog d = new DialogRingtone(context, internalFileName, toneResourceID, toneDisplayNameID, toneSetMessageID);
				d.setOwnerActivity(BaseWallpaperSettingsActivity.this);
				d.show();
			}
			else
			{
				Bundle args = new Bundle();
				args.putString("internalFileName", internalFileName);
				args.putInt("toneResourceID", toneResourceID);
				args.putInt("toneDisplayNameID", toneDisplayNameID);
				args.putInt("toneSetMessageID", toneSetMessageID);
				// The dialog is removed first so onCreateDialog runs again with the current args
				// instead of reusing a cached dialog.
				removeDialog(DIALOG_RINGTONE);
				showDialog(DIALOG_RINGTONE, args);
			}
			return true;
		}
	}
}
