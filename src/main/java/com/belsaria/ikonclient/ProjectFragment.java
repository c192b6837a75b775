/*
 * Edits one project's connection settings through preference widgets, opening either an existing
 * project by id or a newly created one. onCreate resolves the project, inflates the Ethernet or
 * the default preference XML, and builds a validator for each editable text field. onCreateView
 * then fills summaries from the project and registers this fragment as the change listener.
 * onResume attaches the validators and onPause removes them, while onPreferenceChange keeps
 * summaries and the action bar subtitle in step with edits. The project id is saved with the
 * instance state, and the hosting activity must implement ProjectFragmentListener, which receives
 * the search action.
 */
package com.belsaria.ikonclient;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import androidx.core.util.PatternsCompat;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belsaria.ikonclient.database.DatabaseHelper;
import com.belsaria.ikonclient.objects.BaseProject;
import com.belsaria.ikonclient.objects.Project;
import com.belsaria.ikonclient.objects.SSIDs;
import com.belsaria.ikonclient.preferences.DatabaseCheckBoxPreference;
import com.belsaria.ikonclient.preferences.DatabaseEditTextPreference;
import com.belsaria.ikonclient.preferences.DatabaseSSIDPreference;
import com.belsaria.ikonclient.preferences.TextValidator;

import java.util.regex.Matcher;

public class ProjectFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

	public static final String TAG_PROJECT = "tag_project";
	private static final String TAG = ProjectFragment.class.getSimpleName();

	/**
	 * Key for both the fragment argument and the saved-state entry that hold the project's
	 * database id.
	 */
	public static final String PROJECT_ID = "project_id";

	/**
	 * findPreference looks up these keys and onPreferenceChange switches on them to choose how a
	 * summary is rebuilt.
	 */
	public static final String KEY_PREF_LABEL = "label";
	public static final String KEY_PREF_USERNAME = "username";
	public static final String KEY_PREF_PASSWORD = "password";
	public static final String KEY_PREF_HOST = "host";
	public static final String KEY_PREF_PORT = "port";
	public static final String KEY_PREF_HTTPS = "https";
	public static final String KEY_PREF_SSID = "ssid";
	public static final String KEY_PREF_REMOTE_HOST = "remoteHost";
	public static final String KEY_PREF_REMOTE_PORT = "remotePort";
	public static final String KEY_PREF_REMOTE_HTTPS = "remoteHttps";
	private ProjectFragmentListener listener;
	/**
	 * Loaded or created in onCreate; every later callback reads it, so it must be set before
	 * onCreateView runs.
	 */
	private BaseProject project;

	/**
	 * Action bar title, applied in onStart: the edit text for an existing project and the
	 * new-project text otherwise.
	 */
	private String title;

	/**
	 * Passing the id as an argument makes onCreate take the edit path, including when the fragment
	 * is recreated with the same arguments.
	 */
	public static ProjectFragment newInstance(long id) {
		ProjectFragment fragment = new ProjectFragment();

		Bundle args = new Bundle();
		args.putLong(PROJECT_ID, id);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Arguments take priority over saved state, so a fragment built by newInstance always
		// reloads the project by its argument id.
		if (getArguments() != null) {
			// layout: project edit
			long id = getArguments().getLong(PROJECT_ID);
			project = DatabaseHelper.getInstance(getActivity()).getProject(id);
			title = getString(R.string.project_edit);
		} else {
			// Without arguments, a saved id means this fragment already created a project before
			// it was recreated; reloading that id avoids inserting a second one.
			if(savedInstanceState != null) {
				long id = savedInstanceState.getLong(PROJECT_ID);
				project = DatabaseHelper.getInstance(getActivity()).getProject(id);
			} else {
				// layout: project new
				long count = DatabaseHelper.getInstance(getActivity()).getProjectsCount();
				// The default label numbers the new project after the existing ones; for example,
				// with 2 projects stored the format receives 3.
				String label = String.format(getString(R.string.project_default_label), 1 + count);
				project = DatabaseHelper.getInstance(getActivity()).createProject(label);
			}
			title = getString(R.string.project_new);
		}

		// The two XML resources can differ, so the port, HTTPS, SSID and remote preferences are
		// null-checked wherever they are looked up, while label, username, password and host are
		// used without a check.
		if(ConnectivityBroadcastReceiver.isEthernet(getActivity())) {
			addPreferencesFromResource(R.xml.project_ethernet);
		} else {
			addPreferencesFromResource(R.xml.project);
		}

		final DatabaseEditTextPreference prefLabel = (DatabaseEditTextPreference) findPreference(KEY_PREF_LABEL);
		// The EditText is kept in a field so that onResume and onPause can attach and detach the
		// validator.
		mPrefLabelEdit = prefLabel.getEditText();
		mPrefLabelEditTextValidator = new TextValidator(mPrefLabelEdit) {
			@Override
			public void validate(TextView textView, String text) {
				// validate only flags the field with an error; onPreferenceChange still accepts
				// whatever value is committed.
				if (text.isEmpty()) {
					textView.setError(getString(R.string.error_invalid_label));
				}
			}
		};
		
		final DatabaseEditTextPreference prefHost = (DatabaseEditTextPreference) findPreference(KEY_PREF_HOST);
		mPrefHostEdit = prefHost.getEditText();
		mPrefHostEditTextValidator = new TextValidator(mPrefHostEdit) {
			@Override
			public void validate(TextView textView, String text) {
				// matches() requires the whole text to fit PatternsCompat.DOMAIN_NAME, so text
				// with extra characters after the host, such as ':8080', gets the error.
				Matcher domainMatcher = PatternsCompat.DOMAIN_NAME.matcher(text);
				if (!domainMatcher.matches()) {
					textView.setError(getString(R.string.error_invalid_host));
				}
			}
		};
		
		final DatabaseEditTextPreference prefPort = (DatabaseEditTextPreference) findPreference(KEY_PREF_PORT);
		if(prefPort != null) {
			mPrefPortEdit = prefPort.getEditText();
			mPrefPortEditTextValidator = new TextValidator(mPrefPortEdit) {
				@Override
				public void validate(TextView textView, String text) {
					// Empty text is accepted because the summary then shows the scheme default of
					// 80 or 443. Otherwise the text must parse and lie in 1..65535, so '0',
					// '70000' and 'abc' all get the error.
					if (!text.isEmpty()) {
						try {
							int port = Integer.parseInt(text);
							if (port < 1 || port > 0xFFFF) {
								textView.setError(getString(R.string.error_invalid_port));
							}
						} catch (NumberFormatException e) {
							textView.setError(getString(R.string.error_invalid_port));
						}
					}
				}
			};
		}

		final DatabaseEditTextPreference prefRemoteHost = (DatabaseEditTextPreference) findPreference(KEY_PREF_REMOTE_HOST);
		if(prefRemoteHost != null) {
			mPrefRemoteHostEdit = prefRemoteHost.getEditText();
			mPrefRemoteHostEditTextValidator = new TextValidator(mPrefRemoteHostEdit) {
				@Override
				public void validate(TextView textView, String text) {
					// The remote host uses the same whole-text domain check as the local host.
					Matcher domainMatcher = PatternsCompat.DOMAIN_NAME.matcher(text);
					if (!domainMatcher.matches()) {
						textView.setError(getString(R.string.error_invalid_host));
					}
				}
			};
		}

		final DatabaseEditTextPreference prefRemotePort = (DatabaseEditTextPreference) findPreference(KEY_PREF_REMOTE_PORT);
		if(prefRemotePort != null) {
			mPrefRemotePortEdit = prefRemotePort.getEditText();
			mPrefRemotePortEditTextValidator = new TextValidator(mPrefRemotePortEdit) {
				@Override
				public void validate(TextView textView, String text) {
					// The remote port follows the same rules as the local port: empty is allowed,
					// and anything else must be in 1..65535.
					if (!text.isEmpty()) {
						try {
							int port = Integer.parseInt(text);
							if (port < 1 || port > 0xFFFF) {
								textView.setError(getString(R.string.error_invalid_port));
							}
						} catch (NumberFormatException e) {
							textView.setError(getString(R.string.error_invalid_port));
						}
					}
				}
			};
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Summaries are filled from the stored project before the superclass builds the list view.
		final DatabaseEditTextPreference prefLabel = (DatabaseEditTextPreference) findPreference(KEY_PREF_LABEL);
		prefLabel.setSummary(project.getLabel());
		// Registering this fragment routes every edit to onPreferenceChange, so the summary
		// follows the new value.
		prefLabel.setOnPreferenceChangeListener(this);

		final DatabaseEditTextPreference prefUsername = (DatabaseEditTextPreference) findPreference(KEY_PREF_USERNAME);
		prefUsername.setSummary(project.getUsername());
		prefUsername.setOnPreferenceChangeListener(this);
		
		final DatabaseEditTextPreference prefPassword = (DatabaseEditTextPreference) findPreference(KEY_PREF_PASSWORD);
		// The password gets a change listener, but no summary is set from the project here.
		prefPassword.setOnPreferenceChangeListener(this);
		
		final DatabaseEditTextPreference prefHost = (DatabaseEditTextPreference) findPreference(KEY_PREF_HOST);
		prefHost.setSummary(project.getLocalHost());
		prefHost.setOnPreferenceChangeListener(this);

		final DatabaseEditTextPreference prefPort = (DatabaseEditTextPreference) findPreference(KEY_PREF_PORT);
		if(prefPort != null) {
			// Shows the stored port, or 80 or 443 according to the stored HTTPS flag when the
			// stored port is 0.
			prefPort.setSummary(getPortSummary());
			prefPort.setOnPreferenceChangeListener(this);
		}

		final DatabaseCheckBoxPreference prefHttps = (DatabaseCheckBoxPreference) findPreference(KEY_PREF_HTTPS);
		if(prefHttps != null) {
			prefHttps.setOnPreferenceChangeListener(this);
		}

		final DatabaseSSIDPreference prefSSID = (DatabaseSSIDPreference) findPreference(KEY_PREF_SSID);
		if(prefSSID != null) {
			// Project.printableSSIDs turns the stored SSID list into display text.
			prefSSID.setSummary(Project.printableSSIDs(project.getSSIDs()));
			prefSSID.setOnPreferenceChangeListener(this);
		}

		final DatabaseEditTextPreference prefRemoteHost = (DatabaseEditTextPreference) findPreference(KEY_PREF_REMOTE_HOST);
		if(prefRemoteHost != null) {
			prefRemoteHost.setSummary(project.getRemoteHost());
			prefRemoteHost.setOnPreferenceChangeListener(this);
		}

		final DatabaseEditTextPreference prefRemotePort = (DatabaseEditTextPreference) findPreference(KEY_PREF_REMOTE_PORT);
		if(prefRemotePort != null) {
			prefRemotePort.setSummary(getRemotePortSummary());
			prefRemotePort.setOnPreferenceChangeListener(this);
		}

		final DatabaseCheckBoxPreference prefRemoteHttps = (DatabaseCheckBoxPreference) findPreference(KEY_PREF_REMOTE_HTTPS);
		if(prefRemoteHttps != null) {
			prefRemoteHttps.setOnPreferenceChangeListener(this);
		}

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saving the id lets the no-arguments path in onCreate reload this project instead of
		// creating another one.
		savedInstanceState.putLong(PROJECT_ID, project.getId());
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.project, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (getActionBar() != null) {
			// Set in onStart and cleared in onStop, so the bar names this project only while the
			// fragment is started.
			getActionBar().setTitle(title);
			getActionBar().setSubtitle(project.getLabel());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (getActionBar() != null) {
			getActionBar().setTitle(null);
			getActionBar().setSubtitle(null);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast ties the fragment to its host. An activity without the interface fails at
			// attach time, with a message that names the activity.
			listener = (ProjectFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ProjectFragmentListener");
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that the detached fragment keeps no reference to the old activity.
		listener = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;

		switch (item.getItemId()) {
		case R.id.menu_search:
			// listener is non-null only between onAttach and onDetach, the window in which menu
			// callbacks arrive.
			listener.onSearchSelected();
			retValue = true;
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}

		return retValue;
	}

    @Override
    public boolean onPreferenceChange(Preference preference,
                                      Object newValue) {
        Log.d(TAG, "onPreferenceChange(" + preference +
                ", " + newValue + ")");
        // Dispatches on the preference key. newValue is a String for the text and SSID preferences
        // and a Boolean for the HTTPS check boxes.
        String property = preference.getKey();
        switch (property) {
            case KEY_PREF_LABEL:
				// No break: after updating the subtitle, the label case falls through and sets its
				// summary like the other text fields.
				getActionBar().setSubtitle((String)newValue);
			case KEY_PREF_USERNAME:
            case KEY_PREF_HOST:
            case KEY_PREF_REMOTE_HOST:
                preference.setSummary((String) newValue);
                break;
            case KEY_PREF_PORT:
                // An empty new port shows the default for the stored HTTPS flag; for example, ''
                // with HTTPS on shows 443.
                preference.setSummary(getPortSummary((String) newValue));
                break;
            case KEY_PREF_REMOTE_PORT:
                preference.setSummary(getRemotePortSummary((String) newValue));
                break;
            case KEY_PREF_HTTPS:
                // Toggling HTTPS changes the default port, so the port summary is recomputed from
                // the stored port and the new flag. A stored port of 0 with newValue true gives
                // 443, while a stored 8080 stays 8080.
                findPreference(KEY_PREF_PORT).setSummary(getPortSummary((boolean) newValue));
                break;
			case KEY_PREF_REMOTE_HTTPS:
				findPreference(KEY_PREF_REMOTE_PORT).setSummary(getRemotePortSummary((boolean) newValue));
				break;
			case KEY_PREF_SSID:
				// The raw SSID string is parsed with Project.toSSIDs and then formatted back for
				// display.
				SSIDs ssids = Project.toSSIDs((String) newValue);
				preference.setSummary(Project.printableSSIDs(ssids));
				break;
            default:
                break;
        }
        // Returning true lets the preference keep the new value; validator errors never reject it.
        return true;
    }

    @Override
	public void onResume() {
		super.onResume();
		// Validators are attached only while the fragment is resumed, and onPause removes each
		// one, so repeated resume and pause cycles never stack duplicate watchers.
		mPrefLabelEdit.addTextChangedListener(mPrefLabelEditTextValidator);
		mPrefHostEdit.addTextChangedListener(mPrefHostEditTextValidator);
		if(mPrefPortEdit != null) {
			mPrefPortEdit.addTextChangedListener(mPrefPortEditTextValidator);
		}
		if(mPrefRemoteHostEdit != null) {
			mPrefRemoteHostEdit.addTextChangedListener(mPrefRemoteHostEditTextValidator);
		}
		if(mPrefRemotePortEdit != null) {
			mPrefRemotePortEdit.addTextChangedListener(mPrefRemotePortEditTextValidator);
		}
	}
	
	@Override
	public void onPause() {
		// Removal mirrors onResume and happens before super.onPause.
		mPrefLabelEdit.removeTextChangedListener(mPrefLabelEditTextValidator);
		mPrefHostEdit.removeTextChangedListener(mPrefHostEditTextValidator);
		if(mPrefPortEdit != null) {
			mPrefPortEdit.removeTextChangedListener(mPrefPortEditTextValidator);
		}
		if(mPrefRemoteHostEdit != null) {
			mPrefRemoteHostEdit.removeTextChangedListener(mPrefRemoteHostEditTextValidator);
		}
		if(mPrefRemotePortEdit != null) {
			mPrefRemotePortEdit.removeTextChangedListener(mPrefRemotePortEditTextValidator);
		}
		super.onPause();
	}

	private String getPortSummary() {
		// A stored port of 0 counts as unset and is mapped to an empty string, so the two-argument
		// form substitutes the default.
		return getPortSummary(project.getLocalPort() == 0 ? "" : String.valueOf(project.getLocalPort()), project.isLocalHttps());
	}

	private String getPortSummary(String port) {
		return getPortSummary(port, project.isLocalHttps());
	}
	
	private String getPortSummary(boolean https) {
		return getPortSummary(project.getLocalPort() == 0 ? "" : String.valueOf(project.getLocalPort()), https);
	}
	
	/**
	 * An empty port gives 443 for HTTPS and 80 otherwise, and any other text is returned
	 * unchanged; for example, ('', false) gives 80 and ('8443', true) gives 8443.
	 */
	private String getPortSummary(String port, boolean https) {
		return port.isEmpty() ? https ? "443" : "80" : port;
	}

	private String getRemotePortSummary() {
		// Uses the same mapping as getPortSummary, but from the remote port and the remote HTTPS
		// flag.
		return getRemotePortSummary(project.getRemotePort() == 0 ? "" : String.valueOf(project.getRemotePort()), project.isRemoteHttps());
	}

	private String getRemotePortSummary(String port) {
		return getRemotePortSummary(port, project.isRemoteHttps());
	}

	private String getRemotePortSummary(boolean https) {
		return getRemotePortSummary(project.getRemotePort() == 0 ? "" : String.valueOf(project.getRemotePort()), https);
	}

	private String getRemotePortSummary(String port, boolean https) {
		return port.isEmpty() ? https ? "443" : "80" : port;
	}

	/**
	 * Each EditText and its validator are set together in onCreate; the port and remote pairs stay
	 * null when the inflated XML lacks that preference.
	 */
	private EditText mPrefLabelEdit;
	private TextValidator mPrefLabelEditTextValidator;
	private EditText mPrefHostEdit;
	private TextValidator mPrefHostEditTextValidator;
	private EditText mPrefPortEdit;
	private TextValidator mPrefPortEditTextValidator;
	private EditText mPrefRemoteHostEdit;
	private TextValidator mPrefRemoteHostEditTextValidator;
	private EditText mPrefRemotePortEdit;
	private TextValidator mPrefRemotePortEditTextValidator;

	private ActionBar getActionBar() {
		// Assumes the host activity is an AppCompatActivity; getSupportActionBar returns null when
		// the activity has no action bar.
		return ((AppCompatActivity)getActivity()).getSupportActionBar();
	}

    // ---------------------------------------------------------------------------------------------
    // PUBLIC INTERFACES
    //
    interface ProjectFragmentListener {
        void onSearchSelected();
    }
	
}
