/*
 * Lists projects from the database in a single-choice list and drives the options menu from the
 * current selection. The cursor is loaded in onActivityCreated and reloaded in onStart and
 * refresh, each time through changeCursor, which closes the cursor it replaces. Add, QR scan, edit
 * and delete requests go to the hosting activity through ProjectsFragmentListener. List clicks and
 * StartProjectEvents from row buttons invalidate the menu and rebind the rows, so the activated
 * styling follows the selection. The fragment is registered on the EventBus only from onStart to
 * onStop.
 */
package com.belsaria.ikonclient;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.belsaria.ikonclient.database.DatabaseHelper;
import com.belsaria.ikonclient.events.StartProjectEvent;
import com.belsaria.ikonclient.objects.BaseProject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ProjectsFragment extends ListFragment {

    public static final String TAG_PROJECTS_FRAGMENT = "tag_projects_fragment";

    private ProjectsFragmentListener listener;
    private Cursor cursor;
    private ProjectsCursorAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This first cursor backs the adapter until onStart replaces it through changeCursor.
        cursor = DatabaseHelper.getInstance(getActivity()).getProjects();
        adapter = new ProjectsCursorAdapter(getActivity(), R.layout.project_list_item, cursor,
                new String[] { "label" },
                new int[] { R.id.label }, 0);
        ListView listView = getListView();
        // Single choice lets at most one row be checked, which the edit action and
        // getSelectedProject rely on when they take the first checked id.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setListAdapter(adapter);
        setEmptyText(getString(R.string.projects_empty_text));

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, matching the unregister call in onStop.
        EventBus.getDefault().register(this);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle(R.string.projects_title);
        // Reloading on every start picks up projects added or edited on other screens; the
        // selection is then cleared and the menu rebuilt to match.
        cursor = DatabaseHelper.getInstance(getActivity()).getProjects();
        adapter.changeCursor(cursor);
        getListView().clearChoices();
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Closes the last cursor; onActivityCreated loads a new one with the next view.
        adapter.changeCursor(null);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Enforces that the host implements the listener; the rethrown exception names the
            // activity.
            listener = (ProjectsFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ProjectsFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The menu depends on the checked row, and notifyDataSetChanged rebinds the rows so the
        // adapter can restyle the newly activated one.
        getActivity().invalidateOptionsMenu();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.projects, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // getListView needs the fragment's view, which may not exist yet when the menu is
        // prepared.
        if (getView() != null) {
            // Clear, edit and delete are changed only when exactly one row is checked; otherwise
            // they keep the visibility set when the menu resource was inflated.
            switch (getListView().getCheckedItemCount()) {
                case 1:
                    menu.findItem(R.id.clear).setVisible(true);
                    BaseProject project = getSelectedProject();
                    if (project != null) {
                        // Edit and delete are shown only for a project whose isWriteable returns
                        // true.
                        menu.findItem(R.id.edit).setVisible(project.isWriteable());
                        menu.findItem(R.id.delete).setVisible(project.isWriteable());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        switch (item.getItemId()) {
            case android.R.id.home:
                retValue = true;
                break;
            case R.id.projects_add:
                listener.onProjectAdd();
                retValue = true;
                break;
            case R.id.projects_qrcode:
                // The scan's tag is also the camera permission's request code.
                listener.onProjectQrCode(MainActivity.TAG_SCAN_PROJECT);
                retValue = true;
                break;
            case R.id.edit:
                long[] selected = getListView().getCheckedItemIds();
                // With nothing checked, Edit does nothing but still reports the item as handled.
                if (selected.length > 0) {
                    listener.onProjectEdit(selected[0]);
                }
                retValue = true;
                break;
            case R.id.delete:
                selected = getListView().getCheckedItemIds();
                // Delete passes every checked id, which may be an empty array.
                listener.onProjectsDelete(selected);
                retValue = true;
                break;
            case R.id.clear:
                BaseProject project = getSelectedProject();
                if (project != null) {
                    // No break: after clearing, control falls through to default, so the
                    // superclass supplies the return value.
                    project.clear();
                }
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }

        return retValue;
    }

    private ActionBar getActionBar() {
        return ((MainActivity) getActivity()).getSupportActionBar();
    }

    public SharedPreferences getPreferences() {
        return getActivity().getSharedPreferences(SettingsFragment.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private BaseProject getSelectedProject() {
        long[] selected = getListView().getCheckedItemIds();
        // Loads the project from the database by the first checked id, or returns null when
        // nothing is checked.
        return selected.length > 0 ? DatabaseHelper.getInstance(getActivity()).getProject(selected[0]) : null;
    }

    /**
     * Performs the same reload as onStart, for callers that change projects while this fragment is
     * shown.
     */
    public void refresh() {
        cursor = DatabaseHelper.getInstance(getActivity()).getProjects();
        adapter.changeCursor(cursor);
        getListView().clearChoices();
        getActivity().invalidateOptionsMenu();
    }

    // ---------------------------------------------------------------------------------------------
    // EVENTBUS
    //
    @Subscribe
    public void onStartProjectEvent(StartProjectEvent startProjectEvent) {
        // Refreshes the same way as a list click, so the menu and the row styling react to a start
        // request from a row's button.
        getActivity().invalidateOptionsMenu();
        adapter.notifyDataSetChanged();
    }

    // ---------------------------------------------------------------------------------------------
    // PUBLIC INTERFACES
    //
    public interface ProjectsFragmentListener {
        void onProjectEdit(long id);

        void onProjectsDelete(long[] ids);

        void onProjectAdd();

        void onProjectQrCode(int tag);
    }

}
