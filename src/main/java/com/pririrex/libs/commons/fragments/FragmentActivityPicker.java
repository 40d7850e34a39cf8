/*
 * A Fad7 dialog that lists every launcher activity on the device, sorted by label. Tapping a row
 * writes that activity's ComponentName into the fragment's arguments, sends message 0 to the
 * fragment given as messenger provider, and dismisses the dialog. The owner therefore reads the
 * pick from the arguments when the message arrives.
 */
package com.pririrex.libs.commons.fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pririrex.libs.commons.R;

import haibison.android.fad7.Fad7;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the launchable activities. On a pick, it puts the activity's component name in its
 * arguments ({@link #EXTRA_ACTIVITY_COMPONENT_NAME}) and sends message 0.
 */
public class FragmentActivityPicker extends Fad7 {
    public static final String EXTRA_ACTIVITY_COMPONENT_NAME = FragmentActivityPicker.class.getName()
            + ".ACTIVITY_COMPONENT_NAME";

    public FragmentActivityPicker(Fragment messengerProvider, int taskId) {
        super(messengerProvider);
        setTaskId(taskId);
    }

    @Override
    protected View onCreateContentView() {
        final View view = LayoutInflater.from(requireContext()).inflate(R.layout.nw_commons__fragment_activity_picker, null);
        final ListView listView = view.findViewById(R.id.nw_commons__list);

        final PackageManager packageManager = requireContext().getPackageManager();
        // ACTION_MAIN with CATEGORY_LAUNCHER matches the activities that appear in a launcher, and
        // flag 0 applies no further filter.
        final List<ResolveInfo> activities = packageManager.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        // The ResolveInfo list itself is sorted before the labels are built, so list positions and
        // activities stay aligned and the click listener's position indexes the same entry.
        Collections.sort(activities, new ResolveInfo.DisplayNameComparator(packageManager));
        final List<CharSequence> labels = new ArrayList<>();
        for (ResolveInfo info : activities) labels.add(info.loadLabel(packageManager));

        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            final ResolveInfo info = activities.get(position);
            // Both package and class come from activityInfo, so the stored name can point at a
            // launcher activity of any app.
            getArguments().putParcelable(EXTRA_ACTIVITY_COMPONENT_NAME,
                    new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            sendMessage(Message.obtain(null, 0));
            dismiss();
        });
        // The list is filled synchronously above, so the progress bar is hidden before the view is
        // returned.
        view.findViewById(R.id.nw_commons__progress_bar).setVisibility(View.GONE);
        return view;
    }
}
