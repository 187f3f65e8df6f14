/*
 * Main screen of the app: it stores capture and upload options through Settings and starts
 * recording, browsing, or deleting of remote Dropbox folders. Each remote action first checks
 * storage and camera permissions and Dropbox auth, then a background task lists, creates, or
 * deletes folders. A folder listing fills the shared folders list, which the dialogs built in
 * onCreateDialog read to map a tapped row back to a folder name. At most one listing, creation, or
 * deletion task is tracked in currentTask, and starting a new one cancels the previous one. Local
 * image deletion runs in its own untracked task.
 */
package kr.pe.meinside.cctvdropbox;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.files.CreateFolderResult;
import com.dropbox.core.v2.files.DeleteResult;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import kr.pe.meinside.cctvdropbox.etc.DropboxClientFactory;
import kr.pe.meinside.cctvdropbox.etc.FileUtil;
import kr.pe.meinside.cctvdropbox.etc.Settings;

import org.andlib.helpers.Logger;

/**
 * Holds the shared state used by the listeners, tasks, and dialogs below. folders is written by
 * ListFolderTask and read when a dialog row is tapped, and currentTask is the single slot for
 * remote folder tasks.
 */
public class InitActivity extends AppCompatActivity {
	/**
	 * Dialog ids handed to showDialog, onCreateDialog, and removeDialog; each picks one branch of
	 * the switch in onCreateDialog.
	 */
	public static final int DIALOG_ID_FOLDERS_FOR_RECORDING = 1;
	public static final int DIALOG_ID_FOLDERS_FOR_DELETING = 2;
	public static final int DIALOG_ID_FOLDERS_FOR_SHOWING = 4;

	private Settings settings = null;
	/**
	 * Holds the folder entries from the last listing. It is null before the first listing and
	 * after a failed one; an empty list means the listing succeeded with no folders.
	 */
	private ArrayList<Metadata> folders = null;
	/**
	 * Created on the UI thread in onCreate, so runnables posted to it run on the UI thread.
	 */
	private Handler handler = null;
	/**
	 * The one tracked remote task; starting another cancels this one first.
	 */
	private AsyncTask<Object, Void, Void> currentTask = null;

	/**
	 * Intent extra key carrying the chosen folder name to RecordActivity and RecordedListActivity.
	 */
	public static final String KEY_FOLDER_NAME = "kr.pe.meinside.cctvdropbox.folder_name";

	/**
	 * Request codes that let onRequestPermissionsResult choose which toast to show when a
	 * permission is denied.
	 */
	public static final int PERMISSION_REQUEST_CODE_STORAGE = 1;
	public static final int PERMISSION_REQUEST_CODE_CAMERA = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.init);
		Logger.doNotLogUnlessDebuggable(getApplicationContext());

		// Created before any widget is wired, because every listener and every restored checkbox
		// state reads or writes it.
		settings = new Settings(this);

		// set action bar
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setIcon(R.drawable.icon);
			actionBar.setDisplayShowHomeEnabled(true);
		}

		// Created here on the UI thread so that ListFolderTask can post dialog display back to
		// this thread.
		handler = new Handler();

		// Builds a title such as the app name, then " - v", then the package versionName. If the
		// package lookup fails, the error is logged and the default title is kept.
		try {
			String appName = getResources().getString(R.string.title_app);
			String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			this.setTitle(String.format("%s - v%s", appName, appVersion));
		} catch(Exception e) {
			Logger.e(e.toString());
		}

		// set record button click event
		findViewById(R.id.btn_record).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in this order: storage permission, then mounted media, then auth,
				// then camera permission. A permission request is asynchronous and returns false,
				// so the user must tap again after granting it.
				if(checkStoragePermission()) {
					// check storage
					String externalStorageState = Environment.getExternalStorageState();
					// A false result here aborts the flow with a toast; no listing is started.
					if (!externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
						Logger.e("sd card not mounted");
						toastMessage(getString(R.string.str_no_sdcard_mounted));
					} else {
						// The && short-circuits, so while auth is missing (the auth flow starts
						// instead) the camera permission is not requested yet.
						if (checkAuth() && checkCameraPermission()) {
							// check if ok, then show dialog for selecting a folder
							selectFolderForRecording();
						}
					}
				}
			}
		});

		// set spinner adapter for upload gap seconds
		final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.record_gaps, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		final Spinner spinnerRecordGaps = (Spinner)findViewById(R.id.spinner_shot_time_interval);
		spinnerRecordGaps.setAdapter(adapter);
		spinnerRecordGaps.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				// Saves both the position, used to restore the spinner, and the entry's text
				// parsed as an int. For example, an entry reading "30" stores 30 seconds. An entry
				// that is not a whole number would throw NumberFormatException here.
				settings.saveUploadGapIndex(position);
				settings.saveUploadGapSeconds(Integer.parseInt(adapter.getItem(position).toString()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// do nothing 
			}

		});
		// The listener is attached before this restore, so any selection event from the restore
		// re-saves the same index and seconds.
		spinnerRecordGaps.setSelection(settings.getUploadGapIndex()); // set previously saved state to spinnerRecordGaps

		// keep screen on
		final CheckBox checkKeepScreenOn = (CheckBox)findViewById(R.id.check_keep_screen_on);
		checkKeepScreenOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox) v;
				settings.saveKeepScreen(checkBox.isChecked());
			}
		});
		checkKeepScreenOn.setChecked(settings.getKeepScreen());

		// wifi awake
		final CheckBox checkWiFiAwake = (CheckBox)findViewById(R.id.check_keep_wifi_awake);
		checkWiFiAwake.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox) v;
				settings.saveKeepWifi(checkBox.isChecked());
			}
		});
		checkWiFiAwake.setChecked(settings.getKeepWifi());

		PackageManager pm = this.getPackageManager();
		final CheckBox checkUseFrontCamera = (CheckBox)findViewById(R.id.check_use_front_camera);
		// Without a front camera the box is disabled and gets no listener and no restored state,
		// so the stored front-camera flag is left unchanged.
		if(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
			checkUseFrontCamera.setEnabled(true);
			checkUseFrontCamera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox checkBox = (CheckBox) v;
					settings.saveUseFrontCamera(checkBox.isChecked());
				}
			});
			checkUseFrontCamera.setChecked(settings.getUseFrontCamera());
		} else {
			checkUseFrontCamera.setEnabled(false);
		}

		// force rotate camera
		final CheckBox checkForceRotateCamera = (CheckBox)findViewById(R.id.check_force_rotate_camera);
		checkForceRotateCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox) v;
				settings.saveForceRotateCamera(checkBox.isChecked());
			}
		});
		checkForceRotateCamera.setChecked(settings.getForceRotateCamera());

		// force rotate image
		final CheckBox checkForceRotateImage = (CheckBox)findViewById(R.id.check_force_rotate_image);
		checkForceRotateImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox) v;
				settings.saveForceRotateImage(checkBox.isChecked());
			}
		});
		checkForceRotateImage.setChecked(settings.getForceRotateImage());

		// hide images
		final CheckBox checkHideImages = (CheckBox)findViewById(R.id.check_hide_images);
		checkHideImages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox) v;
				settings.saveHideImages(checkBox.isChecked());
				// Keeps the file on disk in step with the stored flag: the no-media file is
				// created when the box is checked and deleted when it is unchecked.
				if(checkBox.isChecked()) {
					FileUtil.createNoMediaFile();
				} else {
					FileUtil.deleteNoMediaFile();
				}
			}
		});
		checkHideImages.setChecked(settings.getHideImages());

		// set show album button click event
		findViewById(R.id.btn_show_album).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// checkAuth either sets up the client and returns true, or starts the auth flow
				// and returns false. In the second case nothing is listed until the user taps
				// again.
				if(checkAuth()) {
					selectFolderForShowing();
				}
			}
		});

		// set delete album button click event
		findViewById(R.id.btn_delete_album).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(checkAuth()) {
					selectFolderForDeleting();
				}
			}
		});

		// set delete local files button click event
		findViewById(R.id.btn_delete_local_files).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(checkStoragePermission()) {
					// check storage
					String externalStorageState = Environment.getExternalStorageState();
					if (!externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
						Logger.e("sd card not mounted");
						toastMessage(getString(R.string.str_no_sdcard_mounted));
					} else {
						AlertDialog alertDialog = new AlertDialog.Builder(InitActivity.this).create();
						alertDialog.setCancelable(false);
						// The title shows the local directory path so the user sees which files
						// the confirmation covers.
						alertDialog.setTitle(getResources().getString(R.string.str_delete_local_files_confirm) + String.format("\n(%s)", FileUtil.FILES_DIRPATH));
						alertDialog.setButton(Dialog.BUTTON_POSITIVE, getResources().getString(R.string.str_yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// delete local files
								dialog.dismiss();
								// Unlike the remote tasks, this task is not stored in currentTask,
								// so it does not cancel and is not cancelled by them.
								new InitActivity.DeleteFilesTask().execute();
							}
						});
						alertDialog.setButton(Dialog.BUTTON_NEGATIVE, getResources().getString(R.string.str_no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						alertDialog.show();
					}
				}
			}
		});

		// set deauthorize button click event
		findViewById(R.id.btn_deauth).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirmation only appears when checkAuth succeeds. That call can also start
				// the auth flow when no token is present.
				if(checkAuth()) {
					AlertDialog alertDialog = new AlertDialog.Builder(InitActivity.this).create();
					alertDialog.setCancelable(false);
					alertDialog.setTitle(R.string.str_deauthorize_confirm);
					alertDialog.setButton(Dialog.BUTTON_POSITIVE, getResources().getString(R.string.str_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// deauthorize
							deauthorize();
							toastMessage(getString(R.string.str_deauthorized));
							dialog.dismiss();
						}
					});
					alertDialog.setButton(Dialog.BUTTON_NEGATIVE, getResources().getString(R.string.str_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
				}
			}
		});

		// show EULA dialog
		if (!settings.getEulaAgreedOrNot()) {
			// Shown on each creation of the activity until settings records agreement.
			EulaDialog dialog = new EulaDialog(this);
			dialog.show();
		}
	}

	@Override
	public void onResume() {
		// Runs after onCreate and again on each return to the activity, for example after the auth
		// flow. The deauthorize button visibility is refreshed from the current token state, and
		// the ad listener and ad request are set again.
		super.onResume();

		// refresh deauthorize button
		refreshLogoutButton();

		// set ad listener
		AdView adView = (AdView)this.findViewById(R.id.ad);
		// Of the ad callbacks, only a load failure does anything: it logs the error code.
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// do nothing
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Logger.e("ad failed to load: "+errorCode);
			}

			@Override
			public void onAdOpened() {
				// do nothing
			}

			@Override
			public void onAdClosed() {
				// do nothing
			}

			@Override
			public void onAdLeftApplication() {
				// do nothing
			}
		});

		// load ad
		AdRequest adRequest = new AdRequest.Builder().build();
		// A new ad request is made on each resume.
		adView.loadAd(adRequest);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The privacy policy item is handled here; any other item goes to the superclass.
		if(item.getItemId() == R.id.action_privacy_policy) {
			// get privacy policy from options menu
			PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(this);
			dialog.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The activity caches the dialog returned for each id. Every branch therefore registers a
		// dismiss listener that calls removeDialog, so the next showDialog rebuilds the list from
		// the current folders.
		Dialog dialog = null;

		switch(id) {
			case DIALOG_ID_FOLDERS_FOR_RECORDING: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.title_dialog_folders_recording);

				//  builds an array to display
				String[] strings = new String[(folders == null ? 0 : folders.size()) + 1];

				// first menu item for creating new folder
				strings[0] = getResources().getString(R.string.str_create_new_folder);

				// set the rest of menu items
				int i = 0;
				// The array has one extra slot because row 0 is the "create new folder" entry.
				// Folder names start at index 1, which is why the index is pre-incremented. With
				// folders [A, B] the rows are [create, A, B].
				if(folders != null) {
					for(Metadata md : folders) {
						strings[++i] = String.format("%s", md.getName());
					}
				}

				// set on click listener
				builder.setItems(strings, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Rows are offset by one. With folders [A, B], tapping row 2 maps to
						// folders.get(1), which is B.
						if(item == 0) {
							// create a new folder
							new NewFolderDialog(InitActivity.this).show();
						} else {
							// go to record activity with selected folder
							final Intent i = new Intent(InitActivity.this, RecordActivity.class);
							// Reads folders when the row is tapped, not when the dialog was built.
							i.putExtra(KEY_FOLDER_NAME, folders.get(item - 1).getName());
							startActivity(i);
						}
					}
				});

				// The dismiss listener removes the cached dialog so a later listing shows fresh
				// names.
				dialog = builder.create();

				// remove dialog after dismissed
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						InitActivity.this.removeDialog(DIALOG_ID_FOLDERS_FOR_RECORDING);
					}
				});
			}
			break;
			case DIALOG_ID_FOLDERS_FOR_DELETING: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.title_dialog_folders_deleting);

				//  builds an array to display
				String[] strings = new String[(folders == null ? 0 : folders.size())];

				// set the rest of menu items
				int i = 0;
				// Unlike the recording list, there is no extra first row, so a row index maps
				// directly to a folder index.
				if(folders != null) {
					for(Metadata md : folders) {
						strings[i++] = String.format("%s", md.getName());
					}
				}

				// set on click listener
				builder.setItems(strings, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int itemPositionSelected) {
						// show an alert dialog for confirm
						AlertDialog alertDialog = new AlertDialog.Builder(InitActivity.this).create();
						alertDialog.setCancelable(false);
						alertDialog.setTitle(R.string.str_folder_deletion_confirm);
						alertDialog.setButton(Dialog.BUTTON_POSITIVE, getResources().getString(R.string.str_yes), new DialogInterface.OnClickListener() {
							// itemPositionSelected is captured as final and resolved against
							// folders only when the user confirms. Deletion then goes through
							// deleteFolder, which replaces any running tracked task.
							public void onClick(DialogInterface dialog, int which) {
								// delete a folder
								deleteFolder(folders.get(itemPositionSelected).getName());
								dialog.dismiss();
							}
						});
						alertDialog.setButton(Dialog.BUTTON_NEGATIVE, getResources().getString(R.string.str_no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						alertDialog.show();
					}
				});

				dialog = builder.create();

				// remove dialog after dismissed
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						InitActivity.this.removeDialog(DIALOG_ID_FOLDERS_FOR_DELETING);
					}
				});
			}
			break;
			case DIALOG_ID_FOLDERS_FOR_SHOWING: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.title_dialog_folders_showing);

				//  builds an array to display
				String[] strings = new String[(folders == null ? 0 : folders.size())];

				// set the rest of menu items
				int i = 0;
				if(folders != null) {
					for(Metadata md : folders) {
						strings[i++] = String.format("%s", md.getName());
					}
				}

				// set on click listener
				builder.setItems(strings, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// go to recorded list activity with selected folder
						final Intent i = new Intent(InitActivity.this, RecordedListActivity.class);
						// A direct index mapping, the same as in the deleting list.
						i.putExtra(KEY_FOLDER_NAME, folders.get(item).getName());
						startActivity(i);
					}
				});

				dialog = builder.create();

				// remove dialog after dismissed
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						InitActivity.this.removeDialog(DIALOG_ID_FOLDERS_FOR_SHOWING);
					}
				});
			}
			break;
			default:
				break;
		}

		// An id not matched by the switch returns null.
		return dialog;
	}

	/**
	 * New folder dialog
	 */
	private class NewFolderDialog extends Dialog {
		/**
		 * The dialog can be cancelled, and tapping outside it or pressing back simply discards the
		 * input.
		 */
		NewFolderDialog(Context context) {
			super(context);
			this.setCancelable(true);
			this.addContentView(getLayoutInflater().inflate(R.layout.dlg_new_folder, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			this.findViewById(R.id.btn_create_new_folder).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String title = ((EditText)findViewById(R.id.text_new_folder_title)).getText().toString().trim();
					// The input is trimmed first, so an empty or all-blank title is ignored and
					// the dialog stays open.
					if(title.length() > 0) {
						createNewFolder(title); // start folder creation task
						NewFolderDialog.this.dismiss();
					}
				}
			});

			// Asks for the soft keyboard to be shown so the user can type right away. getWindow
			// can return null, which is why it is checked.
			Window window = this.getWindow();
			if(window != null) {
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
		}
	}

	/**
	 * the user wanna create a new folder
	 */
	private void createNewFolder(String folderName) {
		// kill running tasks
		if(currentTask != null) {
			// Cancels with interruption allowed and clears the slot before the new task is stored.
			// The three select methods and deleteFolder use the same pattern, so only the latest
			// remote task is tracked.
			currentTask.cancel(true);
			currentTask = null;
		}

		Logger.v("starting folder creation task");
		currentTask = new CreateFolderTask();
		currentTask.execute(folderName);
	}

	/**
	 * delete the folder
	 */
	private void deleteFolder(String folderName) {
		// kill running tasks
		if(currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		Logger.v("starting folder deletion task");
		currentTask = new DeleteFolderTask();
		currentTask.execute(folderName);
	}

	/**
	 * folder listing task for recording
	 */
	private void selectFolderForRecording() {
		// kill running tasks
		if(currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		Logger.v("starting folder listing task for recording");
		currentTask = new ListFolderTask();
		// The purpose value travels as the task's first argument and picks the dialog once the
		// listing ends.
		currentTask.execute(ListFoldersFor.RECORDING);
	}

	/**
	 * folder listing task for showing (images)
	 */
	private void selectFolderForShowing() {
		// kill running tasks
		if(currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		Logger.v("starting folder listing task for showing");
		currentTask = new ListFolderTask();
		currentTask.execute(ListFoldersFor.SHOWING);
	}

	/**
	 * folder listing task for deleting (album)
	 */
	private void selectFolderForDeleting() {
		// kill running tasks
		if(currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		Logger.v("starting folder listing task for deleting");
		currentTask = new ListFolderTask();
		currentTask.execute(ListFoldersFor.DELETING);
	}

	/**
	 * deauth app
	 */
	private void deauthorize() {
		// Asks the service to revoke the current token through the shared client.
		try {
			DropboxClientFactory.getClient().auth().tokenRevoke();
		} catch(Exception e) {
			Logger.e("failed to revoke token: " + e.toString());
		} finally {
			// Runs whether or not revocation succeeds, so local credentials are cleared even when
			// the network call fails.
			settings.saveAccountName(null);
			settings.saveAuthToken(null);
			// Cleared along with the stored token; refreshLogoutButton and checkAuth fall back to
			// Auth.getOAuth2Token, and this stops the previous auth flow's result from being
			// picked up again.
			AuthActivity.result = null;
			refreshLogoutButton();
		}
	}

	/**
	 * check Storage permission
	 */
	private boolean checkStoragePermission() {
		// On API 23 and above the permission is checked at runtime. Below that, it is treated as
		// granted at install time.
		if(Build.VERSION.SDK_INT >= 23) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
				Logger.v("Permission is granted");
				return true;
			} else {
				Logger.e("Permission is revoked");
				// The request shows the system prompt asynchronously, and its outcome arrives in
				// onRequestPermissionsResult. The caller gets false now and has to retry later.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE_STORAGE);
				return false;
			}
		} else { //permission is automatically granted on sdk<23 upon installation
			Logger.v("Permission is granted");
			return true;
		}
	}

	/**
	 * check auth
	 */
	private boolean checkAuth() {
		// auth key exists or not
		String accessToken = settings.getAuthToken();
		// A non-empty stored token wins and only initialises the client. An empty string counts as
		// missing.
		if (accessToken != null && accessToken.isEmpty() == false) {
			DropboxClientFactory.init(accessToken);
			return true;
		}

		// token from the Dropbox auth flow
		String oldAccessToken = Auth.getOAuth2Token();

		// Otherwise a token returned by the auth flow is used; it is initialised, saved for next
		// time, and saved along with the account uid when one is present.
		if (oldAccessToken != null) {
			DropboxClientFactory.init(oldAccessToken);
			settings.saveAuthToken(oldAccessToken);

			String accountName = Auth.getUid();
			if (accountName != null) {
				settings.saveAccountName(accountName);
			}

			refreshLogoutButton();
			return true;
		} else {
			// No token anywhere, so the auth flow is launched and false stops the caller. The
			// resulting token is picked up by the branch above on a later call.
			Auth.startOAuth2Authentication(this, getString(R.string.dropbox_app_key));
			return false;
		}
	}

	/**
	 * check Camera permission
	 */
	private boolean checkCameraPermission() {
		// The same pattern as checkStoragePermission, using the camera request code.
		if(Build.VERSION.SDK_INT >= 23) {
			if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
				Logger.v("Permission is granted");
				return true;
			} else {
				Logger.e("Permission is revoked");
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE_CAMERA);
				return false;
			}
		} else { //permission is automatically granted on sdk<23 upon installation
			Logger.v("Permission is granted");
			return true;
		}
	}

	/**
	 * check result of permission request
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is inspected, and an empty result array (for example an
		// interrupted request) is ignored.
		if(grantResults.length > 0) {
			if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Logger.v("Permission: "+permissions[0]+ " was "+grantResults[0]);
			} else {
				// A denial is reported with a toast chosen by request code; any other code shows
				// nothing.
				switch(requestCode) {
					case PERMISSION_REQUEST_CODE_STORAGE:
						toastMessage(getString(R.string.toast_storage_permission_needed));
						break;
					case PERMISSION_REQUEST_CODE_CAMERA:
						toastMessage(getString(R.string.toast_camera_permission_needed));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * refresh deauthorize button
	 */
	private void refreshLogoutButton() {
		// Uses the same lookup order as checkAuth: the stored token first, then the auth flow
		// result.
		String accessToken = settings.getAuthToken();
		if (accessToken == null || accessToken.isEmpty()) {
			accessToken = Auth.getOAuth2Token();
		}

		// A null or empty token hides both the separator and the button; otherwise both are shown.
		if (accessToken == null || accessToken.isEmpty()) {
			findViewById(R.id.separator_deauth).setVisibility(View.GONE);
			findViewById(R.id.btn_deauth).setVisibility(View.GONE);
		} else {
			findViewById(R.id.separator_deauth).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_deauth).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * purpose of a dropbox folder listing
	 */
	private enum ListFoldersFor {RECORDING, DELETING, SHOWING}

	/**
	 * Lists the folders and then shows the dialog for the requested purpose. It writes the shared
	 * folders field instead of returning a result.
	 */
	private class ListFolderTask extends AsyncTask<Object, Void, Void> {
		/**
		 * The spinner cannot be cancelled, so the user waits for the listing to finish.
		 */
		final ProgressDialog dialog = new ProgressDialog(InitActivity.this);
		private ListFoldersFor mode;

		@Override
		protected void onPreExecute() {
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			dialog.setMessage(getString(R.string.str_progress_loading));
			dialog.show();
		}

		@Override
		protected Void doInBackground(Object... objects) {
			// mode is stored on the task because onPostExecute needs it to choose the dialog id.
			mode = (ListFoldersFor) objects[0];

			// initialize
			folders = new ArrayList<>();

			try {
				// Only folder entries are kept, and files are skipped. The listing may be split
				// into pages.
				ListFolderResult result = DropboxClientFactory.getClient().files().listFolder("");

				for(Metadata md : result.getEntries()) {
					if(md instanceof FolderMetadata) {
						folders.add(md);
					}
				}

				// Follows the cursor until the service reports no more pages, adding folders from
				// each page to the same list.
				while(result.getHasMore()) {
					result = DropboxClientFactory.getClient().files().listFolderContinue(result.getCursor());

					for(Metadata md : result.getEntries()) {
						if(md instanceof FolderMetadata) {
							folders.add(md);
						}
					}
				}
			} catch(DbxException e) {
				// Setting folders to null on failure makes onPostExecute show the failure toast,
				// and any previous list is dropped.
				folders = null;
				Logger.e("failed to list folders: " + e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();

			// An empty but non-null list still opens a dialog. For recording, that dialog holds
			// only the "create new folder" row.
			if(folders != null) {
				// post on UI thread
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// Posting defers showDialog to a later turn of the UI loop, after the
							// progress dialog has been dismissed. A failure while showing is
							// reported as a generic error toast.
							switch(mode) {
								case RECORDING:
									// show folder list for recording
									showDialog(DIALOG_ID_FOLDERS_FOR_RECORDING);
									break;
								case DELETING:
									// show folder list for deleting albums
									showDialog(DIALOG_ID_FOLDERS_FOR_DELETING);
									break;
								case SHOWING:
									// show folder list for showing images
									showDialog(DIALOG_ID_FOLDERS_FOR_SHOWING);
									break;
							}
						} catch(Exception e) {
							toastMessage(getString(R.string.str_error));
						}
					}
				});
			} else {
				toastMessage(getString(R.string.str_folder_list_failed));
			}
		}
	}

	/**
	 * Creates one folder at the top level of the remote storage and reports the outcome with a
	 * toast. It does not refresh the folder list.
	 */
	private class CreateFolderTask extends AsyncTask<Object, Void, Void> {
		final ProgressDialog dialog = new ProgressDialog(InitActivity.this);
		private boolean folderCreated = false;

		@Override
		protected void onPreExecute() {
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			dialog.setMessage(getString(R.string.str_progress_loading));
			dialog.show();
		}

		@Override
		protected Void doInBackground(Object... objects) {
			// folder name
			String folderName = (String) objects[0];
			// A name such as "Garage" becomes the path "/Garage".
			String folderPath = "/" + folderName;

			Logger.v("creating folder: " + folderName);

			try {
				// The second argument asks the service to rename the folder on a name clash.
				CreateFolderResult result = DropboxClientFactory.getClient().files().createFolderV2(folderPath, true);
				// Success means the returned name equals the requested name. If the service
				// renamed the folder because of a clash, the names differ and the task reports
				// failure.
				folderCreated = (result.getMetadata().getName().compareTo(folderName) == 0);
			} catch(DbxException e) {
				Logger.e("failed to create folder: " + folderName + " (" + e.toString() + ")");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();

			// folderCreated stays false when the call threw, so an exception and a renamed folder
			// both give the failure toast.
			if(folderCreated) {
				toastMessage(getString(R.string.str_folder_creation_succeeded));
			} else {
				toastMessage(getString(R.string.str_folder_creation_failed));
			}
		}
	}

	/**
	 * Deletes one top-level folder by name and reports the outcome with a toast; the shared
	 * folders list is not changed.
	 */
	private class DeleteFolderTask extends AsyncTask<Object, Void, Void> {
		final ProgressDialog dialog = new ProgressDialog(InitActivity.this);
		private boolean folderDeleted = false;

		@Override
		protected void onPreExecute() {
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			dialog.setMessage(getString(R.string.str_progress_loading));
			dialog.show();
		}

		@Override
		protected Void doInBackground(Object... objects) {
			// folder name
			String folderName = (String) objects[0];

			StringBuilder sb = new StringBuilder();
			sb.append("/").append(folderName);

			Logger.v("deleting folder: " + folderName);

			try {
				DeleteResult result = DropboxClientFactory.getClient().files().deleteV2(sb.toString());
				// Success is judged the same way as in creation: the name returned for the deleted
				// entry must equal the requested name exactly.
				folderDeleted = (result.getMetadata().getName().compareTo(folderName) == 0);
			} catch(DbxException e) {
				Logger.e("failed to delete folder: " + folderName + " (" + e.toString() + ")");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();

			if(folderDeleted) {
				toastMessage(getString(R.string.str_folder_deletion_succeeded));
			} else {
				toastMessage(getString(R.string.str_folder_deletion_failed));
			}
		}
	}

	/**
	 * Delete files on local storage
	 */
	private class DeleteFilesTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Deletes local image files in the background behind a progress dialog that cannot be
		 * cancelled.
		 */
		private ProgressDialog deleteProgress = null;

		@Override
		protected void onPreExecute() {
			// ProgressDialog.show already displays the dialog; the second show call below is on
			// the same instance.
			deleteProgress = ProgressDialog.show(InitActivity.this, null, InitActivity.this.getResources().getString(R.string.str_progress_loading));
			deleteProgress.setCancelable(false);
			deleteProgress.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// delete all image files in local storage
			final File filesDir = new File(FileUtil.FILES_DIRPATH);
			// If the directory does not exist, nothing is deleted, but the "deleted" toast is
			// still shown.
			if(filesDir.exists()) {
				String[] files = filesDir.list(new FilenameFilter() {
					// file filter
					@Override
					public boolean accept(File dir, String filename) {
						// The match ignores case, so "IMG.JPG" matches, but other extensions such
						// as ".jpeg" are kept.
						String tempFilename = filename.toLowerCase();
						return tempFilename.endsWith(".png") || tempFilename.endsWith(".jpg");
					}
				});
				// delete all filtered files
				if(files != null) {
					for(String file : files) {
						// The result of each delete is ignored, so a file that cannot be removed
						// is skipped silently.
						new File(filesDir.getAbsoluteFile() + File.separator + file).delete();
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A failing dismiss is only logged, so the completion toast is still shown.
			try {
				deleteProgress.dismiss();
			} catch(Exception e) {
				Logger.e(e.toString());
			}

			toastMessage(InitActivity.this.getString(R.string.str_deleted_local_files));
		}
	}

	/**
	 * toast message
	 */
	private void toastMessage(String message) {
		// A short-duration toast used for every status and error message on this screen.
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * eula dialog
	 */
	private class EulaDialog extends Dialog {
		/**
		 * Blocks use of the screen until the user agrees or leaves.
		 */
		EulaDialog(Context context) {
			super(context);
			// The dialog cannot be cancelled, so back or an outside tap cannot bypass the choice.
			this.setCancelable(false);
			this.setTitle(R.string.eula_title);
			this.addContentView(getLayoutInflater().inflate(R.layout.eula, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			this.findViewById(R.id.eula_agree).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Agreement is saved before dismissing, which stops the dialog from appearing
					// on later launches.
					settings.setEulaAgreed();
					EulaDialog.this.dismiss();
				}
			});

			this.findViewById(R.id.eula_disagree).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Disagreeing closes the activity without saving anything, so the dialog shows
					// again on the next launch.
					EulaDialog.this.dismiss();
					InitActivity.this.finish();
				}
			});
		}
	}

	/**
	 * privacy policy dialog
	 */
	private class PrivacyPolicyDialog extends Dialog {
		/**
		 * Shown from the options menu; the only way out is the done button.
		 */
		PrivacyPolicyDialog(Context context) {
			super(context);

			// The dialog cannot be cancelled, so it closes only through the done button below.
			this.setCancelable(false);
			this.setTitle(R.string.privacy_policy_title);
			this.addContentView(getLayoutInflater().inflate(R.layout.privacy_policy, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			this.findViewById(R.id.privacy_policy_done).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PrivacyPolicyDialog.this.dismiss();
				}
			});
		}
	}
}
