/*
 * Hosts the app's drawer screen: the drawer swaps a project list or the settings into the single
 * content frame, while the project editor and address search are pushed on top with back-stack
 * entries. Fragments and dialogs call back through the listener interfaces. Event-bus events,
 * received only between onStart and onStop, trigger certificate install, archive clearing,
 * orientation changes and project launches. Destructive actions wait for a confirmation dialog
 * whose bundle carries an integer tag that onPositiveSelected switches on. A project launch
 * validates the project and starts IkonCordovaActivity for a result; that result and QR scan
 * results are routed in onActivityResult, and the default project id in shared preferences drives
 * autostart.
 */
package com.belsaria.ikonclient;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.security.KeyChain;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.delitestudio.drawer.DrawerActivity;
import com.delitestudio.drawer.DrawerItem;
import com.belsaria.ikonclient.database.DatabaseHelper;
import com.belsaria.ikonclient.dialogs.ConfirmDialogFragment;
import com.belsaria.ikonclient.dialogs.ErrorDialogFragment;
import com.belsaria.ikonclient.events.ClearArchivesEvent;
import com.belsaria.ikonclient.events.InstallCertificationAuthorityEvent;
import com.belsaria.ikonclient.events.RequestOrientationEvent;
import com.belsaria.ikonclient.events.StartProjectEvent;
import com.belsaria.ikonclient.objects.BaseProject;
import com.belsaria.ikonclient.objects.Project;
import com.belsaria.ikonclient.objects.SSID;
import com.belsaria.ikonclient.objects.SSIDs;
import com.belsaria.ikonclient.plugins.CommunicationPlugin;
import com.belsaria.ikonclient.preferences.DatabaseEditTextPreference;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

import javax.security.cert.X509Certificate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends DrawerActivity implements ProjectsFragment.ProjectsFragmentListener,
        ConfirmDialogFragment.ConfirmDialogFragmentListener, ProjectFragment.ProjectFragmentListener,
        AddressListFragment.AddressListFragmentListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request codes for startActivityForResult; CORDOVA results are handled in onActivityResult,
     * while INSTALL_CA results reach only its default case.
     */
    static final int CORDOVA_ACTIVITY_REQUEST_CODE = 1;
    static final int INSTALL_CA_REQUEST_CODE = 2;
    /**
     * Values stored under the "tag" key of a confirmation dialog's bundle so onPositiveSelected
     * knows which action was confirmed; they live in that bundle, not in request codes, so
     * TAG_SCAN_PROJECT can also be zero.
     */
    static final int TAG_DELETE_PROJECTS = 0;
    static final int TAG_CLEAR_ARCHIVES = 1;
    /**
     * Request code for QR scans: onProjectQrCode's tag passes through the permission request and
     * doQrScan, and onActivityResult imports a project only when the code equals this value.
     */
    static final int TAG_SCAN_PROJECT = 0;

    @Override
    public void onDrawerActivityCreated(Bundle bundle) {
        super.onDrawerActivityCreated(bundle);
        // The footer shows the version name and version code filled into the version format
        // string.
        setFooterText(String.format(getString(R.string.version), BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));

        FragmentManager fm = getFragmentManager();
        // Adds the project list only when the frame is empty, so after recreation the restored
        // fragment is kept rather than replaced.
        if (fm.findFragmentById(R.id.content_frame) == null) {
            fm.beginTransaction().replace(R.id.content_frame, new ProjectsFragment()).commit();
        }

        // Autostart runs only on a fresh creation (null bundle), so a rotation or restore does not
        // relaunch the project; -1 means no default project is stored.
        if (bundle == null && SettingsFragment.getAutostartProject(this)) {
            SharedPreferences prefs = getSharedPreferences(SettingsFragment.PREFS_NAME, Context.MODE_PRIVATE);
            long projectId = prefs.getLong(SettingsFragment.KEY_PREF_DEFAULT_PROJECT, -1L);
            if (projectId != -1L) startProject(projectId);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The @Subscribe handlers below get events only while the activity is started;
        // unregistering in onStop keeps the bus from holding a stopped activity.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public ArrayList<DrawerItem> getDrawerItems() {
        // List order sets the drawer positions: 0 is projects and 1 is settings, which is what
        // onItemSelected switches on.
        ArrayList<DrawerItem> items = new ArrayList<>();
        items.add(new DrawerItem(getString(R.string.projects_title), R.drawable.ic_list));
        items.add(new DrawerItem(getString(R.string.settings_title), R.drawable.ic_settings));
        return items;
    }

    @Override
    public void onItemSelected(int position) {
        Log.d(TAG, "onItemSelected(" + position + ")");
        FragmentManager fragmentManager = getFragmentManager();
        // Empties the whole back stack so an editor or address list pushed earlier does not stay
        // under the new top-level screen.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        Fragment fragment;
        String tag;
        switch (position) {
            case 1:
                fragment = new SettingsFragment();
                tag = SettingsFragment.TAG_SETTINGS_FRAGMENT;
                break;
            // Position 0 and any other unknown position fall back to the project list.
            default:
                fragment = new ProjectsFragment();
                tag = ProjectsFragment.TAG_PROJECTS_FRAGMENT;
                break;
        }

        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, tag).commit();
    }

    @Override
    protected void doRequestedOrientation() {
        // Fixed orientations come from the settings value; any other value keeps the drawer base
        // class behaviour.
        switch (SettingsFragment.getOrientation(this)) {
            case "landscape":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case "portrait":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            default:
                super.doRequestedOrientation();
                break;
        }
    }

    @Override
    protected boolean canRotate() {
        // Reads the rotation flag from the application's boolean resource.
        return MainApplication.canRotate();
    }

    @Override
    public void onProjectAdd() {
        Log.d(TAG, "onProjectAdd()");
        // Pushes an empty editor with a back-stack entry so Back returns to the list; the
        // TAG_PROJECT tag lets onAddressSelected find it later.
        getFragmentManager().beginTransaction().replace(R.id.content_frame,
                new ProjectFragment(), ProjectFragment.TAG_PROJECT)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null)
                .commit();
    }

    @Override
    public void onProjectQrCode(final int tag) {
        // Three paths: scan at once if the camera is allowed, show a rationale dialog first if the
        // system suggests one, otherwise ask directly; the tag doubles as the permission request
        // code so onRequestPermissionsResult can hand it to doQrScan.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED) {

            doQrScan(tag);

        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.CAMERA)) {

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setCancelable(true);
            alertBuilder.setTitle(getString(R.string.error_camera_permission_required_title));
            alertBuilder.setMessage(getString(R.string.error_camera_permission_required_message));
            alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.
                    OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button asks again; cancelling the dialog leaves the
                    // permission unrequested.
                    ActivityCompat.requestPermissions(MainActivity.this, new String[] {android.Manifest.
                            permission.CAMERA}, tag);
                }
            });

            AlertDialog alert = alertBuilder.create();
            alert.show();

        } else {
            ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.CAMERA},
                    tag);
        }
    }

    @Override
    public void onProjectEdit(long id) {
        Log.d(TAG, "onProjectEdit(" + id + ")");
        // Same as onProjectAdd, but the editor is created for an existing project id.
        getFragmentManager().beginTransaction().replace(R.id.content_frame,
                ProjectFragment.newInstance(id), ProjectFragment.TAG_PROJECT)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null)
                .commit();
    }

    @Override
    public void onProjectsDelete(long[] ids) {
        Log.d(TAG, "onProjectsDelete(" + Arrays.toString(ids) + ")");
        // The ids and TAG_DELETE_PROJECTS travel in the dialog bundle and come back unchanged in
        // onPositiveSelected.
        Bundle bundle = new Bundle();
        bundle.putLongArray("ids", ids);
        bundle.putInt("tag", TAG_DELETE_PROJECTS);

        ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(
                getString(R.string.projects_title),
                getString(R.string.projects_delete_message),
                bundle);
        // Dialogs use the support fragment manager, while content fragments use the platform one.
        dialog.show(getSupportFragmentManager(), "delete");
    }

    @Override
    public void onPositiveSelected(Bundle bundle) {
        // Dispatches on the tag set by onProjectsDelete or onClearArchives; any other tag does
        // nothing.
        switch (bundle.getInt("tag")) {
            case TAG_DELETE_PROJECTS:
                deleteProjects(bundle.getLongArray("ids"));
                break;
            case TAG_CLEAR_ARCHIVES:
                clearArchives();
                break;
            default:
                break;
        }
    }

    @Override
    public void onNegativeSelected() {
        // Nothing to do.
    }

    @Override
    public void onSearchSelected() {
        Log.d(TAG, "onSearchSelected()");
        getFragmentManager().beginTransaction().replace(R.id.content_frame,
                new AddressListFragment())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null)
                .commit();
    }

    @Override
    public void onAddressSelected(InetSocketAddress address) {
        Log.d(TAG, "onAddressSelected(" + address + ")");
        // The editor is looked up by tag; if it is not present, only the address list is popped.
        ProjectFragment fragment = (ProjectFragment)getFragmentManager().
                findFragmentByTag(ProjectFragment.TAG_PROJECT);
        if (fragment != null) {
            DatabaseEditTextPreference host = (DatabaseEditTextPreference)
                    fragment.findPreference(ProjectFragment.KEY_PREF_HOST);
            // Only the textual IP address goes into the host preference; the port of the selected
            // address is not used.
            host.setText(address.getAddress().getHostAddress());
        }

        // Pops the address list pushed by onSearchSelected, returning to whatever was beneath it.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Only the first result is checked since each request asks for the camera alone; the
        // request code is the tag given to onProjectQrCode.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            doQrScan(requestCode);
        } else {
            // On denial the activity result is set to cancelled and a long toast shows the camera
            // permission error.
            setResult(Activity.RESULT_CANCELED);
            Toast.makeText(this, R.string.error_camera_permissions, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case TAG_SCAN_PROJECT:
                // The scan was started with the caller's tag as request code, so the integrator's
                // own request code is passed here to make it parse the result.
                IntentResult intentResult = IntentIntegrator.parseActivityResult(
                        IntentIntegrator.REQUEST_CODE, resultCode, data);
                if (intentResult != null) {
                    String contents = intentResult.getContents();
                    // A cancelled or empty scan creates nothing.
                    if (!TextUtils.isEmpty(contents)) {
                        try {
                            JSONObject object = new JSONObject(contents);
                            // The default label is numbered one past the current count, e.g. with
                            // 3 stored projects the format gets 4; it is used only when the code
                            // has no "label" key.
                            long count = DatabaseHelper.getInstance(this).getProjectsCount();
                            String label = String.format(getString(R.string.
                                            project_default_label), count + 1);

                            ContentValues values = new ContentValues();
                            values.put("label", object.optString("label", label));
                            values.put("username", object.optString("username", ""));
                            values.put("password", object.optString("password", ""));
                            // private_* keys fill the local connection columns; missing keys give
                            // an empty host, port 0 and the https resource default.
                            values.put("host", object.optString("private_ip", ""));
                            values.put("port", object.optInt("private_port", 0));
                            values.put("https", object.optBoolean("private_https", getResources()
                                    .getBoolean(R.bool.https)));

                            // The ssid column is set only when the code carries an ssid array;
                            // each entry becomes an SSID and the list is stored as its array's
                            // string form.
                            JSONArray array = object.optJSONArray("ssid");
                            if (array != null) {
                                SSIDs ssids = new SSIDs();
                                for (int i = 0; i < array.length(); i++) {
                                    // getString throws JSONException on a bad entry, which
                                    // abandons the whole import.
                                    ssids.add(new SSID(array.getString(i)));
                                }

                                values.put("ssid", ssids.getArray().toString());
                            }

                            // public_* keys fill the remote columns with the same kind of
                            // defaults; local_content defaults to true.
                            values.put("remoteHost", object.optString("public_ip", ""));
                            values.put("remotePort", object.optInt("public_port", 0));
                            values.put("remoteHttps", object.optBoolean("public_https",
                                    getResources().getBoolean(R.bool.remoteHttps)));
                            values.put("useLocalContents", object.optBoolean("local_content",
                                    true));

                            // The row is created only after every field parsed; a JSONException
                            // anywhere above is only logged and nothing is stored.
                            DatabaseHelper.getInstance(this).createProject(values);
                        } catch (JSONException e) {
                            Log.e(TAG, e.getLocalizedMessage());
                        }
                    }
                }
                break;
            case CORDOVA_ACTIVITY_REQUEST_CODE:
                switch (resultCode) {
                    // RESULT_ERROR reports an error, using the "message" extra or a generic text if
                    // it is empty. RESULT_RELOAD asks for the project to be cleared and launched
                    // again.
                    case IkonCordovaActivity.RESULT_ERROR:
                        String message = data.getStringExtra("message");
                        if (message == null || message.isEmpty())
                            message = getString(R.string.error_unknown);
                        ErrorDialogFragment.newInstance(getString(R.string.error_title), message).
                                show(getSupportFragmentManager(), "error");
                        break;
                    case IkonCordovaActivity.RESULT_RELOAD:
                        // Clears the project through BaseProject, then relaunches the same id
                        // through startProject, which validates it again.
                        long id = data.getLongExtra("project_id", -1L);
                        BaseProject.newInstance(this, id).clear();
                        startProject(id);
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onInstallCertificationAuthority(InstallCertificationAuthorityEvent event) {
        // Starts the system certificate installer with the CA bundled in raw resources.
        installCertificates();
    }

    @Subscribe
    public void onClearArchives(ClearArchivesEvent event) {
        Log.d(TAG, "onClearArchives()");
        // Archives are not cleared here; that waits for the positive choice in the confirmation
        // dialog, routed by TAG_CLEAR_ARCHIVES.
        Bundle bundle = new Bundle();
        bundle.putInt("tag", TAG_CLEAR_ARCHIVES);

        ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(
                getString(R.string.settings_title_clear_archives),
                getString(R.string.clear_archives_message),
                bundle);
        dialog.show(getSupportFragmentManager(), "delete");
    }

    @Subscribe
    public void onRequestOrientationEvent(RequestOrientationEvent event) {
        doRequestedOrientation();
    }

    @Subscribe
    public void onStartProjectEvent(StartProjectEvent event) {
        // Stores the id as the default project before starting it; onDrawerActivityCreated reads
        // this value for autostart on the next fresh launch.
        SharedPreferences prefs = getSharedPreferences(SettingsFragment.PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putLong(SettingsFragment.KEY_PREF_DEFAULT_PROJECT, event.id).apply();
        startProject(event.id);
    }

    private void startProject(long id) {
        // Resets the plugin's static compatibility flag before every launch.
        CommunicationPlugin.compatibilityMode = false;
        BaseProject project = DatabaseHelper.getInstance(this).getProject(id);
        try {
            // validate throws InvalidAttributeException for a bad project; then an error dialog
            // titled with the project's label is shown and nothing is launched.
            project.validate();

            Intent intent = new Intent(this, IkonCordovaActivity.class);
            intent.putExtra("project_id", id);
            // The result comes back under CORDOVA_ACTIVITY_REQUEST_CODE, where onActivityResult
            // shows an error or reloads the project.
            startActivityForResult(intent, CORDOVA_ACTIVITY_REQUEST_CODE);
        } catch (BaseProject.InvalidAttributeException e) {
            ErrorDialogFragment.newInstance(String.format(getApplicationContext().getString(
                    R.string.invalid_project_title), project.getLabel()), e.getMessage()).
                    show(getSupportFragmentManager(), "error");
        }
    }

    private void clearArchives() {
        // deleteArchives signals failure by returning false; only then is a short toast shown.
        if (!Project.deleteArchives(this)) {
            Toast.makeText(this, getString(R.string.error_clear_archives), Toast.LENGTH_SHORT).
                    show();
        }
    }

    private void deleteProjects(long[] ids) {
        SharedPreferences prefs = getSharedPreferences(SettingsFragment.PREFS_NAME, Context.MODE_PRIVATE);
        // Each project is cleared and, if it is the stored default, that preference is removed so
        // autostart cannot pick a deleted id.
        for (long id : ids) {
            BaseProject.newInstance(this, id).clear();
            if (prefs.getLong(SettingsFragment.KEY_PREF_DEFAULT_PROJECT, -1L) == id) {
                prefs.edit().remove(SettingsFragment.KEY_PREF_DEFAULT_PROJECT).apply();
            }
        }

        // Database rows are removed only after all projects have been cleared.
        DatabaseHelper.getInstance(this).removeProjects(ids);
        // The fragment in the content frame is cast to ProjectsFragment, the listener that asked
        // for the delete, and refreshed.
        ProjectsFragment fragment = (ProjectsFragment)getFragmentManager().
                findFragmentById(R.id.content_frame);
        fragment.refresh();
    }

    private void installCertificates() {
        final Intent intent = KeyChain.createInstallIntent();
        try {
            // Reads the raw certificate resource fully in 1024-byte chunks.
            InputStream certIs = getResources().openRawResource(R.raw.rootca_v2);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int count;
            while ((count = certIs.read(data)) != -1) {
                os.write(data, 0, count);
            }

            os.flush();
            os.close();
            certIs.close();

            byte[] cert = os.toByteArray();
            // Parsing as X.509 checks the bytes before re-encoding them into the install intent;
            // the name extra labels the certificate in the installer.
            intent.putExtra(KeyChain.EXTRA_CERTIFICATE, X509Certificate.getInstance(cert).
                    getEncoded());
            intent.putExtra(KeyChain.EXTRA_NAME, getString(R.string.ca_name));
            startActivityForResult(intent, INSTALL_CA_REQUEST_CODE);
        } catch (Exception e) {
            // Any read or parse failure is only logged and the installer is not started.
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    private void doQrScan(int tag) {
        // Scanner setup: camera 0, QR codes only, no beep, orientation locked.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setPrompt(getString(R.string.scan_qrcode));
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setOrientationLocked(true);
        // The caller's tag is the request code, so onActivityResult imports the result only when
        // it equals TAG_SCAN_PROJECT.
        startActivityForResult(integrator.createScanIntent(), tag);
    }
}
