/*
 * Hosts the drawer navigation and swaps the projects list, settings, project editor and address
 * search into one content frame, then launches a chosen project in ProjectCordovaActivity. At
 * startup and on new intents, location checks run first on API 27 and up; after that the activity
 * imports a project from a VIEW or SEND intent, or starts the saved default project once the
 * notification permission is settled. Permission results, activity results and EventBus events,
 * received between onStart and onStop, all lead back into startProject, saveAndStartProject or the
 * file-saving flow. That flow keeps a pending downloaded project in a static field until the
 * document picker returns.
 */
package com.application.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.security.KeyChain;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebStorage;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.application.core.database.DatabaseHelper;
import com.application.core.dialogs.ConfirmDialogFragment;
import com.application.core.dialogs.ErrorDialogFragment;
import com.application.core.events.InstallCertificationAuthorityEvent;
import com.application.core.events.RequestOrientationEvent;
import com.application.core.events.SaveOnSharedStorageEvent;
import com.application.core.events.StartProjectEvent;
import com.application.core.objects.BaseProject;
import com.application.core.objects.Project;
import com.application.core.plugins.CommunicationPlugin;
import com.application.core.preferences.DatabaseEditTextPreference;
import com.delitestudio.drawer.DrawerActivity;
import com.delitestudio.drawer.DrawerItem;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

import javax.security.cert.X509Certificate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class MainActivity extends DrawerActivity
implements ProjectsFragment.ProjectsFragmentListener,
		ConfirmDialogFragment.ConfirmDialogFragmentListener,
		ProjectFragment.ProjectFragmentListener,
		AddressListFragment.AddressListFragmentListener
{
	private static final String TAG = "MainActivity";
	/**
	 * Tags travel in the confirm dialog's args bundle and are read back in onPositiveSelected;
	 * they are not request codes.
	 */
	static final int TAG_DELETE_PROJECTS = 0;
	static final int TAG_CLEAR_ARCHIVES = 1;
	/**
	 * This tag is also used as the picker's request code, and it has the same value 2 as
	 * INSTALL_CERTIFICATES_REQUEST_CODE, so a saved CA file is handled by that case in
	 * onActivityResult.
	 */
	static final int TAG_SAVE_CA_ON_SHARED_STORAGE = 2;
	static final int TAG_SAVE_PROJECT_ON_SHARED_STORAGE = 3;
	/**
	 * Request codes for startActivityForResult and requestPermissions; the two callbacks switch on
	 * them separately.
	 */
	static final int CORDOVA_ACTIVITY_REQUEST_CODE = 1;
	static final int INSTALL_CERTIFICATES_REQUEST_CODE = 2;
	static final int LOCATION_PERMISSIONS_REQUEST_CODE = 4;
	static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 5;

	/**
	 * Value 0 is also what onProjectQrCode must receive as tag_id for its permission and scan
	 * results to be handled.
	 */
	static final int SCAN_PROJECT_REQUEST_CODE = 0;
	/**
	 * Holds the project whose encrypted content is written once the picker returns with
	 * TAG_SAVE_PROJECT_ON_SHARED_STORAGE; being static, it outlives this activity instance.
	 */
	private static SaveOnSharedStorageEvent.DownloadedProject mDownloadedProject;
	/**
	 * Set only when the startup autostart is waiting on the notification permission;
	 * onRequestPermissionsResult calls it with the grant flag.
	 */
	private BaseProject.OnPermissionRequest mOnPermissionRequest;

	@Override
	public void onDrawerActivityCreated(Bundle savedInstanceState)
	{
		super.onDrawerActivityCreated(savedInstanceState);
		// Set footer version
		setFooterText(String.format(getString(R.string.version), "2.0.55"));

		// Show the projects list if no fragment is shown yet
		FragmentManager fragmentManager = getFragmentManager();
		Fragment projectsFragment = fragmentManager.findFragmentById(R.id.content_frame);
		// After recreation the FragmentManager restores the previous fragment, so a new list is
		// added only when the frame is still empty.
		if (projectsFragment == null)
		{
			projectsFragment = new ProjectsFragment();
			fragmentManager.beginTransaction().replace(R.id.content_frame, projectsFragment).commit();
		}

		// Start project
		Activity activity = this;
		// Location checks run first and may show dialogs or request permissions; a project
		// imported from the intent wins over autostart, and a restored state skips autostart so
		// recreation does not relaunch the project.
		if (checkRequirements() && !doAction(getIntent()) && savedInstanceState == null)
		{
			// In case it autostarts, start it automatically
			if (shouldAskNotificationPermission()) {
				// shouldAskNotificationPermission returns true when the permission is already
				// granted or not needed below API 33, so autostart can run at once.
				loadProjectAtStartup(this);
			} else {
				// Otherwise a permission request has just been started; this callback runs
				// autostart whatever the answer, then clears itself so later notification results
				// fall through to doAction.
				mOnPermissionRequest = granted -> {
					loadProjectAtStartup(activity);
					mOnPermissionRequest = null;
				};
			}
		}
	}
	
	private void loadProjectAtStartup(Activity activity) {
		// In case it autostarts, start it automatically
		SharedPreferences sp = getSharedPreferences(SettingsFragment.PREFS_NAME, Context.MODE_PRIVATE);
		// -1 marks that no default project is stored.
		long defaultProjectId = sp.getLong(SettingsFragment.KEY_PREF_DEFAULT_PROJECT, -1);
		if (SettingsFragment.getAutostartProject(activity) && defaultProjectId != -1) {
			startProject(defaultProjectId);
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Intents reach doAction only while the location requirements hold.
		if (checkRequirements()) {
			doAction(intent);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Paired with the unregister in onStop, so the @Subscribe handlers fire only while the
		// activity is started.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop()
	{
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
    public ArrayList<DrawerItem> getDrawerItems()
    {
        // Order matters: onItemSelected treats position 1 as settings and every other position as
        // the projects list.
        ArrayList<DrawerItem> drawerItems = new ArrayList<>();
        drawerItems.add(new DrawerItem(getString(R.string.projects_title), R.drawable.ic_list));
        drawerItems.add(new DrawerItem(getString(R.string.settings_title), R.drawable.ic_settings));
        return drawerItems;
    }

    @Override
    public void onItemSelected(int position)
    {
		Log.d(TAG, "onItemSelected(" + position + ")");
		FragmentManager fragmentManager = getFragmentManager();
		// Pops the whole back stack, so editor or search screens pushed earlier are dropped before
		// the new root fragment replaces the frame.
		fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		Fragment fragment;
		String fragmentTag;
		if (position != 1)
		{
			fragment = new ProjectsFragment();
			fragmentTag = "tag_projects_fragment";
		}
		else
		{
			fragment = new SettingsFragment();
			fragmentTag = "tag_settings_fragment";
		}
		fragmentManager.beginTransaction()
				.replace(R.id.content_frame, fragment, fragmentTag).commit();
    }

	@Override
	protected void doRequestedOrientation()
	{
		// "portrait" and "landscape" lock the orientation; any other setting value defers to the
		// drawer base class.
		switch (SettingsFragment.getOrientation(this))
		{
			case "portrait":
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
			case "landscape":
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
			default:
				super.doRequestedOrientation();
		}
	}

	@Override
	protected boolean canRotate()
	{
		return MainApplication.canRotate();
	}

	@Override
	public void onProjectAdd()
	{
		Log.d(TAG, "onProjectAdd()");
		// The tag "tag_project" lets onAddressSelected find the editor later, and the back stack
		// entry makes Back return to the list.
		getFragmentManager().beginTransaction()
				.replace(R.id.content_frame, new ProjectFragment(), "tag_project")
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.addToBackStack(null)
				.commit();
	}

	@Override
    public void onProjectQrCode(int tag_id)
	{
		// If the permission is granted, the scan starts at once; if the system suggests a
		// rationale, a dialog explains before asking; otherwise the permission is asked directly.
		// tag_id serves as the request code for both the permission and the scan, and the result
		// callbacks handle only 0.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
			== PackageManager.PERMISSION_GRANTED)
		{
			doQrScan(tag_id);
		}
		else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setTitle(getString(R.string.error_camera_permission_required_title));
			builder.setMessage(getString(R.string.error_camera_permission_required_message));
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					ActivityCompat.requestPermissions(MainActivity.this,
						new String[]{Manifest.permission.CAMERA}, tag_id);
				}
			});
			builder.create().show();
		}
		else
		{
			ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.CAMERA }, tag_id);
		}
	}

	@Override
	public void onProjectDownload()
	{
		Log.d(TAG, "onProjectDownload()");
		doProjectDownload();
	}

	@Override
	public void onProjectEdit(long projectId)
	{
		Log.d(TAG, "onProjectEdit(" + projectId + ")");
		getFragmentManager().beginTransaction()
				.replace(R.id.content_frame, ProjectFragment.newInstance(projectId), "tag_project")
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.addToBackStack(null)
				.commit();
	}

	@Override
    public void onProjectsDelete(long[] projectIds)
	{
		Log.d(TAG, "onProjectsDelete(" + Arrays.toString(projectIds) + ")");
		// The ids and the TAG_DELETE_PROJECTS tag come back unchanged in onPositiveSelected, so
		// deletion happens only after the user confirms.
		Bundle args = new Bundle();
		args.putLongArray("ids", projectIds);
		args.putInt("tag", TAG_DELETE_PROJECTS);
        ConfirmDialogFragment.newInstance(
				getString(R.string.projects_title),
				getString(R.string.projects_delete_message),
				args)
				.show(getSupportFragmentManager(), "delete");
    }

	@Override
	public void onPositiveSelected(Bundle args)
	{
		// Unknown tags are ignored; only deletion and archive clearing act on a positive answer.
		int tag = args.getInt("tag");
		switch (tag)
		{
			case TAG_DELETE_PROJECTS:
				deleteProjects(args.getLongArray("ids"));
			break;
			case TAG_CLEAR_ARCHIVES:
				clearArchives();
			break;
		}
	}

	@Override
	public void onNegativeSelected() {}

	@Override
    public void onSearchSelected()
	{
		Log.d(TAG, "onSearchSelected()");
		// The search screen is pushed above the project editor; onAddressSelected pops it again.
		getFragmentManager().beginTransaction()
				.replace(R.id.content_frame, new AddressListFragment())
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.addToBackStack(null)
				.commit();
    }

	@Override
    public void onAddressSelected(InetSocketAddress address)
	{
		Log.d(TAG, "onAddressSelected(" + address + ")");
		// The editor lies under the search screen on the back stack, so it is found by tag and its
		// host preference gets the numeric IP string. The pop then returns to the editor; without
		// an editor, only the pop happens.
		ProjectFragment fragment = (ProjectFragment)
				getFragmentManager().findFragmentByTag("tag_project");
		if (fragment != null)
		{
			DatabaseEditTextPreference host = (DatabaseEditTextPreference) fragment.findPreference("host");
			host.setText(address.getAddress().getHostAddress());
		}
		getFragmentManager().popBackStack();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		//noinspection SwitchIntDef
		switch (requestCode)
		{
			case SCAN_PROJECT_REQUEST_CODE:
				// On grant the scan starts with the same code 0; a denial sets a cancelled result
				// and shows a toast.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					doQrScan(requestCode);
				}
				else
				{
					setResult(Activity.RESULT_CANCELED);
					Toast.makeText(this, R.string.error_camera_permissions, Toast.LENGTH_LONG).show();
				}
			break;

			case LOCATION_PERMISSIONS_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
				{
					// On grant, the launch intent is retried only once the notification permission
					// is also settled; a denial finishes the activity and removes its task.
					if (shouldAskNotificationPermission()) {
						doAction(getIntent());
					}
				}
				else
				{
					finish();
				}
			break;
			
			case NOTIFICATION_PERMISSION_REQUEST_CODE:
				// A waiting startup callback gets the grant flag; with none waiting, the launch
				// intent is retried through doAction.
				BaseProject.OnPermissionRequest requestPermission = mOnPermissionRequest;
				if (requestPermission !=null) {
					requestPermission.onPermissionResult(
							grantResults.length > 0
									&& grantResults[0] == PackageManager.PERMISSION_GRANTED);
				} else {
					doAction(getIntent());
				}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case INSTALL_CERTIFICATES_REQUEST_CODE:
				// Reached from the KeyChain install intent and from the CA save picker, which uses
				// the same code 2. With a result URI, the bundled CA resource is copied into it in
				// 1024-byte chunks, then security settings open.
				if(data != null) {
					try {
						InputStream in = getResources().openRawResource(R.raw.rootca_v2);
						FileOutputStream out = (FileOutputStream) getContentResolver().openOutputStream(data.getData());

						if (out != null) {
							byte[] buff = new byte[1024];
							int read;
							while ((read = in.read(buff)) > 0) {
								out.write(buff, 0, read);
							}
							in.close();
							out.close();
						}
						// Runs even when no output stream was opened, so the settings screen still
						// appears.
						openSecuritySettings();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			break;

			case CORDOVA_ACTIVITY_REQUEST_CODE:
				// RESULT_FIRST_USER shows the message returned by the project activity, or a
				// generic error when it is missing or empty. Result code 2 clears the project's
				// stored data and relaunches it; any other code does nothing.
				switch(resultCode)
				{
					case Activity.RESULT_FIRST_USER:
						String errorMessage = data.getStringExtra("message");
						if (errorMessage == null || errorMessage.isEmpty()) {
							errorMessage = getString(R.string.error_unknown);
						}
						ErrorDialogFragment.newInstance(getString(R.string.error_title), errorMessage)
										   .show(getSupportFragmentManager(), "error");
					break;

					case 2:
						long projectId = data.getLongExtra("project_id", -1);

						// Clear the project
						BaseProject.newInstance(this, projectId).clear();
						startProject(projectId);
					break;
				}
			break;

			case SCAN_PROJECT_REQUEST_CODE:
				// The scan was started with code 0, so the library's own REQUEST_CODE is passed in
				// to make parseActivityResult accept the result.
				IntentResult scanResult = IntentIntegrator.parseActivityResult(
					IntentIntegrator.REQUEST_CODE, resultCode, data);
				if (scanResult != null)
				{
					String scannedData = scanResult.getContents();
					// A cancelled scan gives empty contents and is skipped; otherwise the scanned
					// text becomes a new project's code, which is made the default and started.
					// Failures are only logged.
					if (!TextUtils.isEmpty(scannedData))
					{
						try
						{
							long projectId = DatabaseHelper.getInstance(this)
									.createProject(scannedData).getId();
							saveAndStartProject(projectId);
						}
						catch (Exception e)
						{
							Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
						}
					}
				}
			break;
			case TAG_SAVE_PROJECT_ON_SHARED_STORAGE:
				if(data != null){
					try {
						if (mDownloadedProject != null) {
							// Opens the picked document for writing and writes the pending
							// project's encrypted text as platform-default-charset bytes.
							ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(data.getData(), "w");
							FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
							fileOutputStream.write(mDownloadedProject.getEncryptedContent().getBytes());
							// Let's flush stuff
							fileOutputStream.close();
							pfd.close();
							
							// Cleared after writing, so a later picker result cannot write the
							// same project again.
							mDownloadedProject = null;
	
							Toast.makeText(this, R.string.project_downloaded, Toast.LENGTH_LONG).show();
						} else {
							Log.e(TAG, "Cannot save the selected project to " +
									"SharedStorage");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			break;
		}
	}

	@Subscribe
	public void onInstallCertificationAuthority(InstallCertificationAuthorityEvent event) {
		// The event carries nothing used; it only triggers the platform-specific certificate flow.
		installCertificates();
	}

	@Subscribe
	public void onRequestOrientationEvent(RequestOrientationEvent event) {
		doRequestedOrientation();
	}

	@Subscribe
	public void onStartProjectEvent(StartProjectEvent event) {
		// The event's id becomes the default project and is started.
		saveAndStartProject(event.id);
	}

	/**
	 * Starting a different project than the stored default wipes all WebStorage data before the
	 * new id is saved. Relaunching the same project keeps its data: with default 5, starting 7
	 * clears storage and stores 7, while starting 5 keeps it.
	 */
	private void saveAndStartProject(long projectId) {
		SharedPreferences sp = getSharedPreferences(SettingsFragment.PREFS_NAME,
				Context.MODE_PRIVATE);
		long old = sp.getLong(SettingsFragment.KEY_PREF_DEFAULT_PROJECT, -1);
		if (projectId != old) {
			WebStorage.getInstance().deleteAllData();
		}
		sp.edit().putLong(SettingsFragment.KEY_PREF_DEFAULT_PROJECT, projectId).apply();

		startProject(projectId);
	}

	private boolean checkRequirements() {
		// Below API 27 no location checks run. Because of the short-circuit, the permission is not
		// requested while location services are off.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 || (checkLocationEnabled() && checkLocationPermission());
	}

	@Override
	public void finish() {
		// Every finish, including those from the location denial and the location-services dialog,
		// also removes the task from recents.
		finishAndRemoveTask();
	}

	private boolean checkLocationPermission() {
		// Both fine and coarse location must be granted; if either is missing, both are requested.
		// A non-cancelable rationale dialog comes first when the system suggests one. The method
		// returns false while the answer is pending, and the answer arrives under
		// LOCATION_PERMISSIONS_REQUEST_CODE.
		if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, ACCESS_FINE_LOCATION)
					|| ActivityCompat.shouldShowRequestPermissionRationale(this, ACCESS_COARSE_LOCATION)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false)
						.setTitle(R.string.title_location_permission)
						.setMessage(R.string.message_location_permission)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(MainActivity.this,
										new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION},
										LOCATION_PERMISSIONS_REQUEST_CODE);
							}
						})
						.create()
						.show();
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION},
						LOCATION_PERMISSIONS_REQUEST_CODE);
			}
			return false;
		}
		return true;
	}

	private boolean checkLocationEnabled() {
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (locationManager != null) {
			// Either the network or the GPS provider counts as enabled, despite the variable name.
			boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
					|| locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// The non-cancelable dialog sends the user to the location settings and finishes this
			// activity, so the app must be launched again afterwards.
			if (!gpsEnabled) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				builder.setTitle(R.string.title_location_services);
				builder.setMessage(R.string.message_location_services);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Send user to the settings for turning GPS on
						Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						gpsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(gpsIntent);
						// Exit the app
						finish();
					}
				});
				builder.show();
			}

			return gpsEnabled;
		}

		// Without a LocationManager the check fails silently, with no dialog.
		return false;
	}
	
	private boolean shouldAskNotificationPermission() {
		// Below API 33 posting notifications needs no runtime permission, so the answer is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return checkNotificationPermission();
		}
		return true;
	}
	
	/**
	 * Returns true only if the permission is already granted. Otherwise it starts a request,
	 * possibly after a rationale dialog, and returns false; the answer comes back under
	 * NOTIFICATION_PERMISSION_REQUEST_CODE.
	 */
	private boolean checkNotificationPermission() {
		// Check only for API 33 and up
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.title_notification_permission));
					builder.setMessage(getString(R.string.message_notification_permission));
					builder.setCancelable(false);
					builder.setPositiveButton(android.R.string.ok,
							(dialog, which) -> {
								requestNotificationPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS);
							});
					// The dialog is skipped on a finishing activity, and any show failure is only
					// logged, so the method still returns false.
					if(!isFinishing()) {
						builder.create().show();
					} else {
						Log.e(TAG, "[checkNotificationPermission] Unable to request the notification permission, activity is finishing");
					}
				} catch(Exception e) {
					Log.e(TAG, "[checkNotificationPermission] Unable to show the dialog, the application exited for some reason");
				}
			} else {
				requestNotificationPermission(this, Manifest.permission.POST_NOTIFICATIONS);
			}
			return false;
		}
		return true;
	}
	
	private void requestNotificationPermission(Activity activity, String permission) {
		Log.d(TAG, "[requestNotificationPermission] Requesting notification permission");
		ActivityCompat.requestPermissions(activity, new String[] { permission }, NOTIFICATION_PERMISSION_REQUEST_CODE);
	}

	private void startProject(long projectId)
	{
		// Reset on every launch before the project activity starts.
		CommunicationPlugin.compatibilityMode = false;

		// Check project
		BaseProject project = DatabaseHelper.getInstance(this).getProject(projectId);
		try
		{
			// validate throws InvalidAttributeException for a bad project; its message is shown in
			// an error dialog titled with the project label, and nothing is launched. A success
			// reports back through CORDOVA_ACTIVITY_REQUEST_CODE.
			project.validate();
			Intent intent = new Intent(this, ProjectCordovaActivity.class);
			intent.putExtra("project_id", projectId);
			startActivityForResult(intent, CORDOVA_ACTIVITY_REQUEST_CODE);
		}
		catch (BaseProject.InvalidAttributeException e)
		{
			ErrorDialogFragment.newInstance(
					String.format(getApplicationContext().getString(R.string.invalid_project_title),
							project.getLabel()),
					e.getMessage())
					.show(getSupportFragmentManager(), "error");
		}
	}

	private void clearArchives()
	{
		// deleteArchives reports failure by returning false, which only shows a toast.
		if (!Project.deleteArchives(this))
		{
			Toast.makeText(this, getString(R.string.error_clear_archives), Toast.LENGTH_SHORT).show();
		}
	}

	private void deleteProjects(long[] projectIds)
	{
		// A bundle without ids gives null here, and nothing is deleted.
		if (projectIds == null) {
			return;
		}

		SharedPreferences sp = getSharedPreferences(SettingsFragment.PREFS_NAME,
				Context.MODE_PRIVATE);
		for (long projectId : projectIds)
		{
			BaseProject.newInstance(this, projectId).clear();
			// Removing a deleted default prevents autostart from looking for a project that no
			// longer exists.
			if (sp.getLong(SettingsFragment.KEY_PREF_DEFAULT_PROJECT, -1) == projectId) {
				sp.edit().remove(SettingsFragment.KEY_PREF_DEFAULT_PROJECT).apply();
			}
		}

		// Rows are removed in one call after each project's stored data was cleared, then the list
		// in the content frame is refreshed.
		DatabaseHelper.getInstance(this).removeProjects(projectIds);

		ProjectsFragment projectsFragment = (ProjectsFragment)
				getFragmentManager().findFragmentById(R.id.content_frame);
		projectsFragment.refresh();
	}

	private void installCertificates(){
		// On API 30 and up the user is asked to save the CA file through the document picker, with
		// tag TAG_SAVE_CA_ON_SHARED_STORAGE; the result is handled by the
		// INSTALL_CERTIFICATES_REQUEST_CODE case.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.title_ca_installation));
			builder.setMessage(getString(R.string.message_ca_installation));
			builder.setPositiveButton(getString(R.string.settings_open_sistem_security_settings),
					(dialog, which) -> {
				//open intent for the system file manager
				copyToSharedStorage(new SaveOnSharedStorageEvent("DlabsCA.crt", TAG_SAVE_CA_ON_SHARED_STORAGE));
			});
			builder.setNegativeButton(getString(R.string.drawer_close), (dialog, which) -> {
				dialog.dismiss();
			});

			builder.show();
		}else {
			// Below API 30 the raw CA resource is read fully into memory, parsed as X.509 and
			// re-encoded, then handed to the KeyChain install intent with a display name.
			Intent intent = KeyChain.createInstallIntent();

			try {
				InputStream inputStream = this.getResources().openRawResource(R.raw.rootca_v2);
				int read;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				while ((read = inputStream.read(buf)) != -1) {
					baos.write(buf, 0, read);
				}
				baos.flush();
				baos.close();
				inputStream.close();

				X509Certificate cert = X509Certificate.getInstance(baos.toByteArray());
				intent.putExtra(KeyChain.EXTRA_CERTIFICATE, cert.getEncoded());
				intent.putExtra(KeyChain.EXTRA_NAME, getString(R.string.ca_name));
				startActivityForResult(intent, INSTALL_CERTIFICATES_REQUEST_CODE);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage());
			}
		}
	}

	@Subscribe
	public void copyToSharedStorage(SaveOnSharedStorageEvent event) {
		// Used only as the picker's initial location on API 26 and up.
		String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + event.getFileName();
		// An event without a project file stands for the CA certificate.
		boolean isCa = (event.getProjectFile() == null);

		if(!isCa) {
			// Must be stored before the picker opens, because the write happens later in
			// onActivityResult.
			mDownloadedProject = new SaveOnSharedStorageEvent.DownloadedProject(event);
		}

		Intent fileSaver = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		fileSaver.addCategory(Intent.CATEGORY_OPENABLE);
		fileSaver.setType(isCa ? "application/crt" : "application/project");
		fileSaver.putExtra(Intent.EXTRA_TITLE, event.getFileName());

		//starting with android O this allows to start the activity to choose file manager directly in the download folder
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			fileSaver.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(filePath));
		}

		// The event's tag serves as the request code, which decides the result case that writes
		// the file.
		startActivityForResult(fileSaver, event.getTag());
	}

	/**
	 * Returns true only when a project was imported and started, which makes the startup path skip
	 * autostart. VIEW intents with a content URI read the project code from the stream. Other
	 * schemes take the "proj" query parameter, so a URI ending in ?proj=X uses X. SEND intents
	 * read the URI from EXTRA_STREAM. Exceptions are logged and give false.
	 */
	private boolean doAction(Intent intent)
	{
		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action))
		{
			Uri uri = intent.getData();
			if (uri != null)
			{
				// Try to import a project
				try
				{
					long id;
					if ("content".equals(uri.getScheme()))
					{
						// content
						id = importProject(uri);
					}
					else
					{
						String projectCode = uri.getQueryParameter("proj");
						id = DatabaseHelper.getInstance(this).createProject(projectCode).getId();
					}
					saveAndStartProject(id);
					return true;
				}
				catch (Exception e)
				{
					Log.e(TAG, e.getLocalizedMessage());
				}
			}
		}
		else if (Intent.ACTION_SEND.equals(action))
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				Uri uri = (Uri) extras.get(Intent.EXTRA_STREAM);
				if (uri != null)
				{
					// Try to import a project
					try
					{
						saveAndStartProject(importProject(uri));
						return true;
					}
					catch (Exception e)
					{
						Log.e(TAG, e.getLocalizedMessage());
					}
				}
			}
		}

		return false;
	}

	private void doQrScan(int requestCode)
	{
		// Uses camera 0, no beep, QR codes only and a locked orientation; the result returns under
		// the given request code.
		IntentIntegrator integrator = new IntentIntegrator(MainActivity.this);
		integrator.setPrompt(getString(R.string.scan_qrcode));
		integrator.setCameraId(0);
		integrator.setBeepEnabled(false);
		integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
		integrator.setOrientationLocked(true);

		startActivityForResult(integrator.createScanIntent(), requestCode);
	}

	private void doProjectDownload()
	{
		// Reads the selection from the list in the content frame; with nothing selected, nothing
		// happens.
		ProjectsFragment fragment = (ProjectsFragment)
				getFragmentManager().findFragmentById(R.id.content_frame);
        BaseProject selectedProject = fragment.getSelectedProject();
        if(selectedProject != null)
		    selectedProject.downloadProject();
	}

	/**
	 * Only the first line of the stream is used as the project code; if no stream opens,
	 * createProject receives null.
	 */
	private long importProject(Uri uri) throws Exception
	{
		InputStream is;

		String projectCode = null;
		if ((is = getContentResolver().openInputStream(uri)) != null)
		{
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			projectCode = br.readLine();
			br.close();
		}

		return DatabaseHelper.getInstance(this).createProject(projectCode).getId();
	}

	private void openSecuritySettings(){
		startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
	}
}
