/*
 * Binds each project row of a cursor into a list item and marks the project whose id is stored as
 * the default in shared preferences. When the list has activated a row, the row is restyled and
 * shows an action button. That button posts a StartProjectEvent carrying the row's id on the
 * default EventBus, which ProjectsFragment subscribes to.
 */
package com.belsaria.ikonclient;

import android.content.Context;
import android.database.Cursor;
import androidx.core.content.res.ResourcesCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.belsaria.ikonclient.events.StartProjectEvent;

import org.greenrobot.eventbus.EventBus;

class ProjectsCursorAdapter extends SimpleCursorAdapter {

    ProjectsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        // The cursor must contain an '_id' column; that id drives both the default marker and the
        // posted event.
        final long id = cursor.getLong(cursor.getColumnIndex("_id"));
        ImageView isDefault = view.findViewById(R.id.is_default);
        // The default id is read on every bind, so a changed default shows on the next redraw; -1
        // is returned when no default is stored.
        final long projectId = context.getSharedPreferences(SettingsFragment.PREFS_NAME, Context.MODE_PRIVATE).getLong(SettingsFragment.KEY_PREF_DEFAULT_PROJECT, -1);
        isDefault.setVisibility((projectId == id) ? View.VISIBLE : View.GONE);
        ImageButton action = view.findViewById(R.id.action);
        TextView label = view.findViewById(R.id.label);
        // Activation comes from the ListView's single-choice selection. The activated row hides
        // the default marker and exposes the start button.
        if(view.isActivated()) {
            isDefault.setVisibility(View.GONE);
            action.setVisibility(View.VISIBLE);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new StartProjectEvent(id));
                }
            });
            view.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.item_activated, null));
            action.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.item_text_activated, null));
            label.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.item_text_activated, null));
        } else {
            action.setVisibility(View.GONE);
            // Views are reused for other rows, so the listener set while a view was activated is
            // removed when it is bound as an inactive row.
            action.setOnClickListener(null);
            view.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), android.R.color.transparent, null));
            isDefault.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.item_text, null));
            label.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.item_text, null));
        }
    }

}
