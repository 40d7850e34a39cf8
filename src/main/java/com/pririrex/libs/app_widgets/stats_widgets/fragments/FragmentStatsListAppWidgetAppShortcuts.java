/*
 * Lets the user manage the app shortcuts of one stats-list app widget, which are stored in
 * AppShortcutsProvider and split into groups shown as tabs. One loader reads the widget's groups
 * and rebuilds the tabs. Selecting a tab stores its group id and restarts the second loader, which
 * reads that group's shortcuts into the RecyclerView adapter. Menu and row actions open Fad7
 * dialogs whose results come back as Messages to mFad7Messenger. The messenger turns them into
 * ContentProviderOperations, scheduled through CPOExecutor with a pending intent that refreshes
 * the widget. The views are bound in onCreateView and the adapter is built in onViewCreated,
 * before onActivityCreated starts the loaders, so the loader callbacks can use both.
 */
package com.pririrex.libs.app_widgets.stats_widgets.fragments;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.pririrex.libs.app_widgets.stats_widgets.R;
import com.pririrex.libs.app_widgets.stats_widgets.providers.AppShortcutsProvider;
import com.pririrex.libs.app_widgets.stats_widgets.utils.Constants;
import com.pririrex.libs.app_widgets.stats_widgets.utils.LibSettings;
import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.fragments.FragmentActivityPicker;
import com.pririrex.libs.commons.fragments.FragmentTextInput;
import com.pririrex.libs.commons.services.CPOExecutor;
import com.pririrex.libs.commons.workers.UpdateAllWidgetsWorker;

import haibison.android.fad7.Fad7;
import haibison.android.fad7.MessengerProvider;
import haibison.android.fad7.widgets.LoadingView;
import haibison.android.res.Ids;
import haibison.android.simpleprovider.SimpleContract;

/**
 * A simple {@link Fragment} subclass. Use {@link #newInstance} factory method
 * to create an instance of this fragment.
 */
public class FragmentStatsListAppWidgetAppShortcuts extends BaseFragmentAppWidgetSettings implements
		LoaderManager.LoaderCallbacks<Cursor>, MessengerProvider<Fad7> {

	/**
	 * Used as the log tag when a picked activity cannot be resolved.
	 */
	private static final String CLASSNAME = FragmentStatsListAppWidgetAppShortcuts.class.getName().intern();

	/**
	 * Local broadcast action sent by setAdapterTheme and handled by mInternalBroadcastReceiver;
	 * EXTRA_THEME carries the Parcelable theme.
	 */
	public static final String ACTION_SET_ADAPTER_THEME = FragmentStatsListAppWidgetAppShortcuts.class
			.getName() + ".SET_ADAPTER_THEME";
	public static final String EXTRA_THEME = FragmentStatsListAppWidgetAppShortcuts.class.getName() + ".THEME";

	/**
	 * The shortcut row id is kept in the rename dialog's arguments, or in this fragment's own
	 * arguments while the activity picker is open, and the message handler reads it back from
	 * there.
	 */
	private static final String EXTRA_APP_SHORTCUT_ID = FragmentStatsListAppWidgetAppShortcuts.class.getName()
			+ ".APP_SHORTCUT_ID";
	/**
	 * The group id is saved in the rename dialog's arguments when it opens, so the rename applies
	 * to that group even if another tab is selected before OK.
	 */
	private static final String EXTRA_APP_SHORTCUT_GROUP_ID = FragmentStatsListAppWidgetAppShortcuts.class
			.getName() + ".APP_SHORTCUT_GROUP_ID";

	/**
	 * These message codes are attached to dialog buttons and matched in mFad7Messenger, together
	 * with the type of the dialog that sent the message.
	 */
	private static final int MSG_CLEAR_ALL_APP_SHORTCUTS = 0;
	private static final int MSG_SET_APP_SHORTCUT_DISPLAY_NAME = 1;
	private static final int MSG_SET_APP_SHORTCUT_GROUP_TITLE = 2;

	/**
	 * Task ids given to FragmentActivityPicker and read back with getTaskId, so one handler can
	 * tell adding a shortcut from changing an existing one.
	 */
	private static final int TASK_PICK_ACTIVITY_TO_ADD_NEW_SHORTCUT = 0;
	private static final int TASK_PICK_ACTIVITY_TO_UPDATE_EXISTING_SHORTCUT = 1;

	/**
	 * The ids come from Ids.newUid, so the two loaders never share an id; onCreateLoader,
	 * onLoadFinished and onLoaderReset dispatch on them.
	 */
	private final int mIdLoaderAppShortcuts = Ids.newUid();
	private final int mIdLoaderAppShortcutGroups = Ids.newUid();

	private TabLayout mTabLayoutAppShortcutGroups;
	private RecyclerView mRecyclerView;
	private LoadingView mLoadingView;
	private AlertDialog mLoadingDialog;

	private AppShortcutsAdapter mAdapter;

	/**
	 * Owned by the fragment and closed whenever it is replaced; its row order matches the tab
	 * order, so a tab position is also a cursor position.
	 */
	private Cursor mCursorAppShortcutGroups;
	/**
	 * The group used by the shortcuts query and by new inserts; it starts at 0, so the first
	 * shortcuts load reads group 0.
	 */
	private int mSelectedGroupId = 0;

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @param appWidgetId
	 *            the app widget ID.
	 * @param updateExistingAppWidget
	 *            whether an existing app widget is being updated.
	 * @return A new instance of fragment
	 *         {@link FragmentStatsListAppWidgetAppShortcuts}.
	 */
	public static final FragmentStatsListAppWidgetAppShortcuts newInstance(int appWidgetId,
			boolean updateExistingAppWidget) {
		// The values are written into the bundle that getArguments() returns straight after
		// construction.
		FragmentStatsListAppWidgetAppShortcuts fragment = new FragmentStatsListAppWidgetAppShortcuts();
		fragment.getArguments().putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		fragment.getArguments().putBoolean(BaseActivityAppWidgetSettings.EXTRA_UPDATE_EXISTING_APP_WIDGET,
				updateExistingAppWidget);
		return fragment;
	}

	/**
	 * Only fragments that have passed onActivityCreated and not yet reached onDestroy have a
	 * registered receiver and react to this broadcast.
	 */
	public static final void setAdapterTheme(Context context, LibSettings.AppWidgets.Theme theme) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent(ACTION_SET_ADAPTER_THEME).putExtra(EXTRA_THEME, theme));
	}

	/**
	 * Required public no-argument constructor.
	 */
	public FragmentStatsListAppWidgetAppShortcuts() {
		// Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be invoked
		// for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.nw__stats_widgets__fragment_stats_list_app_widget_app_shortcuts, menu);
		// Rename is shown only when the groups cursor has rows; changeCursorAppShortcutGroups
		// invalidates the menu, so this check runs again after each groups load.
		menu.findItem(R.id.nw__stats_widgets__action_rename_group).setVisible(
				mCursorAppShortcutGroups != null && mCursorAppShortcutGroups.getCount() > 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The picked activity is inserted later by the TASK_PICK_ACTIVITY_TO_ADD_NEW_SHORTCUT
		// branch of mFad7Messenger.
		if (item.getItemId() == R.id.nw__stats_widgets__action_add) {
			letUserPickActivity(TASK_PICK_ACTIVITY_TO_ADD_NEW_SHORTCUT);

			return true;
		} else if (item.getItemId() == R.id.nw__stats_widgets__action_rename_group) {
			// The input is prefilled with the selected tab's current title.
			final FragmentTextInput f = FragmentTextInput.newInstance(this,
					mTabLayoutAppShortcutGroups.getTabAt(mTabLayoutAppShortcutGroups.getSelectedTabPosition())
							.getText()).setHint(R.string.nw__stats_widgets__text__group_name);
			f.setPositiveButton(android.R.string.ok, Message.obtain(null, MSG_SET_APP_SHORTCUT_GROUP_TITLE));
			f.getArguments().putInt(EXTRA_APP_SHORTCUT_GROUP_ID, mSelectedGroupId);
			f.show(getFragmentManager());

			return true;
		} else if (item.getItemId() == R.id.nw__stats_widgets__action_clear) {
			// The confirmation opens only when the list has rows; the menu click is consumed
			// either way. Its Yes message reaches the handler's last branch, because this dialog
			// is neither a text input nor a picker.
			if (mAdapter.getItemCount() > 0)
				new Fad7(this).setMessage(R.string.nw__stats_widgets__msg__confirm_to_clear_all_shortcuts)
						.setPositiveButton(android.R.string.yes, Message.obtain(null, MSG_CLEAR_ALL_APP_SHORTCUTS))
						.setNegativeButton(android.R.string.no).show(getFragmentManager());

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.nw__stats_widgets__fragment_stats_list_app_widget_app_shortcuts,
				container, false);

		// mLoadingView is driven by onCreateLoader and onLoadFinished to show progress, the list,
		// or the empty text.
		mTabLayoutAppShortcutGroups = view
				.findViewById(R.id.nw__stats_widgets__tab_layout__app_shortcut_groups);
		mRecyclerView = view.findViewById(R.id.nw__stats_widgets__recycler);
		mLoadingView = view.findViewById(R.id.fad7_f5f48ccd__widget__loading_view);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The adapter's first theme is read from the settings stored for this widget id.
		final int appWidgetId = getAppWidgetId();
		final LibSettings.AppWidgets.Theme theme = LibSettings.StatsListAppWidgets.i.getTheme(getActivity(),
				appWidgetId);

		mTabLayoutAppShortcutGroups
				.setOnTabSelectedListener(mTabLayoutAppShortcutGroupsOnTabSelectedListener);

		// Recycler view
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// Built here, before onActivityCreated starts the loaders, because onLoadFinished calls
		// mAdapter directly.
		mRecyclerView.setAdapter(mAdapter = new AppShortcutsAdapter(theme));
	}

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);

		// Registered here and unregistered in onDestroy, so theme broadcasts reach only a live
		// fragment.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mInternalBroadcastReceiver,
				new IntentFilter(ACTION_SET_ADAPTER_THEME));

		// initLoader reuses an existing loader with the same id, so a recreated fragment keeps the
		// loaded data instead of querying again.
		getLoaderManager().initLoader(mIdLoaderAppShortcuts, null, this);
		getLoaderManager().initLoader(mIdLoaderAppShortcutGroups, null, this);
	}

	@Override
	public void onDestroy() {
		// Passing null closes the groups cursor owned by this fragment.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mInternalBroadcastReceiver);

		changeCursorAppShortcutGroups(null);

		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	private void showProgress() {
		// Any earlier dialog is dismissed first, so only one loading dialog is ever held in
		// mLoadingDialog.
		hideProgress();

		final Context context = getContext();
		// The dialog cannot be cancelled by the user; it is closed by hideProgress, which runs on
		// every load result or reset and on the add path's early exits.
		mLoadingDialog = new AlertDialog.Builder(context)
				.setTitle(com.pririrex.libs.commons.R.string.nw_commons__text__loading)
				.setCancelable(false)
				.setView(LayoutInflater.from(context).inflate(
						com.pririrex.libs.commons.R.layout.nw_commons__fragment_activity_picker, null))
				.create();
		mLoadingDialog.show();
	}

	private void hideProgress() {
		// Callable at any time: nothing happens when no dialog is showing, and the field is
		// cleared afterwards.
		if (mLoadingDialog != null)
			mLoadingDialog.dismiss();
		mLoadingDialog = null;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The query is limited to this widget and the selected group. For example, widget 42 and
		// group 3 give "app_widget_id=42 AND group_id=3", and a tab change restarts this loader so
		// the new group is used.
		if (id == mIdLoaderAppShortcuts) {
			// Show the progress bar.
			mLoadingView.showProgressBar();

			String selection = "app_widget_id=" + getAppWidgetId() + " AND group_id=" + mSelectedGroupId;

			Uri contentUri = SimpleContract.getContentUri(getActivity(), AppShortcutsProvider.class,
					AppShortcutsProvider.AppShortcuts.class);
			return new CursorLoader(getActivity(), contentUri, null, selection, null, null);
		} else if (id == mIdLoaderAppShortcutGroups) {
			// Every group of this widget is loaded, whichever tab is selected.
			String selection = "app_widget_id=" + getAppWidgetId();

			Uri contentUri = SimpleContract.getContentUri(getActivity(), AppShortcutsProvider.class,
					AppShortcutsProvider.AppShortcutGroups.class);
			return new CursorLoader(getActivity(), contentUri, null, selection, null, null);
		}

		// Ids that belong to neither loader get no loader.
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A result from either loader closes the loading dialog, so the dialog shown while adding
		// a shortcut stays up until the next load result arrives.
		hideProgress();

		if (loader.getId() == mIdLoaderAppShortcuts) {
			// changeCursor closes the adapter's previous cursor and rebinds all rows.
			mAdapter.changeCursor(cursor);

			// An empty result replaces the list with the "no shortcuts" text instead of a blank
			// area.
			if (mAdapter.getItemCount() > 0)
				mLoadingView.hide();
			else
				mLoadingView.showTextView(R.string.nw__stats_widgets__text__no_shortcuts);
		} else if (loader.getId() == mIdLoaderAppShortcutGroups) {
			changeCursorAppShortcutGroups(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		hideProgress();

		if (loader.getId() == mIdLoaderAppShortcuts) {
			// Releases the adapter's cursor so no row is bound to data the loader no longer
			// provides.
			mAdapter.changeCursor(null);
		} else if (loader.getId() == mIdLoaderAppShortcutGroups) {
			// Clears the groups cursor, which hides the tab layout and the rename action.
			changeCursorAppShortcutGroups(null);
		}
	}

	/**
	 * Cursor-backed list of shortcuts. Each row shows a toolbar titled with the activity label and
	 * holding commands, plus a display name drawn in the widget theme's colour.
	 */
	private class AppShortcutsAdapter extends RecyclerView.Adapter<AppShortcutsAdapter.ViewHolder> {

		private LibSettings.AppWidgets.Theme mAppWidgetTheme;

		/**
		 * Owned by the adapter: changeCursor closes the previous cursor before storing a new one.
		 */
		private Cursor mCursor;

		public class ViewHolder extends RecyclerView.ViewHolder {

			public final Toolbar toolbarCommands;
			public final View viewGroupAppDisplayName;
			public final TextView textAppDisplayName;

			/**
			 * Provide a reference to the type of views that you are using (custom
			 * ViewHolder)
			 */
			public ViewHolder(View view) {
				super(view);

				// Views are looked up once per holder and reused each time the holder is bound
				// again.
				toolbarCommands = view.findViewById(R.id.nw__stats_widgets__toolbar_commands);
				viewGroupAppDisplayName = view
						.findViewById(R.id.nw__stats_widgets__view_group_app_display_name);
				textAppDisplayName = view.findViewById(R.id.nw__stats_widgets__text_app_display_name);
			}
		}

		/**
		 * Provide a suitable constructor (depends on the kind of dataset)
		 */
		public AppShortcutsAdapter(LibSettings.AppWidgets.Theme appWidgetTheme) {
			mAppWidgetTheme = appWidgetTheme;
		}

		// Create new views (invoked by the layout manager)
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Create a new view.
			View v = LayoutInflater
					.from(parent.getContext())
					.inflate(
							R.layout.nw__stats_widgets__stats_list_app_widget_settings__list_item_app_shortcut,
							parent, false);

			return new ViewHolder(v);
		}

		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(final ViewHolder holder, int position) {
			// Get element from your dataset at this position and replace the
			// contents of the view with that element

			if (!mCursor.moveToPosition(position)) return;

			// Columns are looked up by name on each bind, so the query's column order does not
			// matter.
			final String activityDisplayName = mCursor.getString(mCursor.getColumnIndex("activity_display_name"));
			final String displayName = mCursor.getString(mCursor.getColumnIndex("display_name"));

			holder.toolbarCommands.setTitle(activityDisplayName);
			// A recycled holder already has the menu, so it is inflated only once per holder to
			// avoid duplicate items.
			if (holder.toolbarCommands.getMenu().size() == 0) holder.toolbarCommands
					.inflateMenu(R.menu.nw__stats_widgets__fragment_stats_list_app_widget_app_shortcuts__toolbar_app_shortcut_cmds);
			// The row is found from getAdapterPosition at click time rather than the bound
			// position, so a list that changed after binding still resolves the right row; if the
			// cursor cannot move there, the click is consumed and nothing happens.
			holder.toolbarCommands.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (!mCursor.moveToPosition(holder.getAdapterPosition())) return true;

					final long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
					if (item.getItemId() == R.id.nw__stats_widgets__action_pick_activity) {
						// The picker result carries only the chosen component, so the row id is
						// parked in this fragment's arguments for the update branch of
						// mFad7Messenger.
						getArguments().putLong(EXTRA_APP_SHORTCUT_ID, id);
						letUserPickActivity(TASK_PICK_ACTIVITY_TO_UPDATE_EXISTING_SHORTCUT);

						return true;
					}

					if (item.getItemId() == R.id.nw__stats_widgets__action_remove) {
						// Deletes only this row through its item URI and schedules a widget
						// refresh with the same batch.
						Uri uri = SimpleContract.getContentItemUri(getActivity(),
								AppShortcutsProvider.class, AppShortcutsProvider.AppShortcuts.class, id);
						ContentProviderOperation cpo = ContentProviderOperation.newDelete(uri).build();

						new CPOExecutor.Builder(getActivity()).authority(uri.getAuthority())
								.addOperation(cpo).pendingIntent(pendingUpdater(getActivity(), getAppWidgetId()))
								.schedule();

						return true;
					}

					// Returning false leaves any other item to other handlers.
					return false;
				}
			});
			holder.textAppDisplayName.setText(displayName);
			// The text colour is reapplied on every bind, so changeAppWidgetTheme followed by
			// notifyDataSetChanged recolours every visible row.
			holder.textAppDisplayName.setTextColor(mAppWidgetTheme.colorScheme.color);
			// The dialog is prefilled with the name read at bind time, while the row id is read
			// again from the current position when the name is clicked.
			holder.viewGroupAppDisplayName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!mCursor.moveToPosition(holder.getAdapterPosition())) return;

					final long id = mCursor.getLong(mCursor.getColumnIndex("_id"));

					final FragmentTextInput f = FragmentTextInput.newInstance(
							FragmentStatsListAppWidgetAppShortcuts.this, displayName).setHint(
							R.string.nw__stats_widgets__hint__display_name);
					f.setPositiveButton(android.R.string.ok, Message.obtain(null,
							MSG_SET_APP_SHORTCUT_DISPLAY_NAME));
					// Read back in the MSG_SET_APP_SHORTCUT_DISPLAY_NAME case to build the item
					// URI.
					f.getArguments().putLong(EXTRA_APP_SHORTCUT_ID, id);
					f.show(getFragmentManager());
				}
			});
		}

		// Return the size of your dataset (invoked by the layout manager)
		@Override
		public int getItemCount() {
			// With no cursor yet, or after a reset, the list is empty.
			if (mCursor != null) return mCursor.getCount();
			return 0;
		}

		/**
		 * Each cursor is closed when replaced, so callers must not keep using a cursor after
		 * passing a new one.
		 */
		public synchronized void changeCursor(Cursor cursor) {
			if (mCursor != null) mCursor.close();

			mCursor = cursor;
			notifyDataSetChanged();
		}

		public void changeAppWidgetTheme(LibSettings.AppWidgets.Theme appWidgetTheme) {
			// The check compares references: only a different theme object triggers a full rebind.
			if (mAppWidgetTheme == appWidgetTheme) return;

			mAppWidgetTheme = appWidgetTheme;
			notifyDataSetChanged();
		}

		public LibSettings.AppWidgets.Theme getAppWidgetTheme() {
			return mAppWidgetTheme;
		}
	}

	@Override
	public Messenger getMessenger(Fad7 fad) {
		// One messenger serves every dialog this fragment opens; the handler tells them apart by
		// dialog type, message code and task id.
		return mFad7Messenger;
	}

	/**
	 * Handles messages from the text input dialogs, the activity picker and the
	 * confirmation dialog for clearing all shortcuts.
	 */
	private final Messenger mFad7Messenger = new Messenger(new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// msg.obj is the dialog that sent the message; its class picks the branch below.
			Fad7 f = (Fad7) msg.obj;

			if (f instanceof FragmentTextInput) {
				switch (msg.what) {
				case MSG_SET_APP_SHORTCUT_DISPLAY_NAME: {
					// Index 0 is the dialog's first text value, which becomes the new name.
					final CharSequence value = f.getCharSequenceValue(0);
					final long id = f.getArguments().getLong(EXTRA_APP_SHORTCUT_ID);

					final Uri contentUri = SimpleContract.getContentItemUri(getActivity(),
							AppShortcutsProvider.class, AppShortcutsProvider.AppShortcuts.class, id);
					// Only display_name changes; activity_display_name keeps the activity's own
					// label.
					final ContentProviderOperation cpo = ContentProviderOperation.newUpdate(contentUri)
							.withValue("display_name", value).build();

					new CPOExecutor.Builder(getActivity()).authority(contentUri.getAuthority())
							.addOperation(cpo).pendingIntent(pendingUpdater(getActivity(), getAppWidgetId()))
							.schedule();

					break;
				}

				case MSG_SET_APP_SHORTCUT_GROUP_TITLE: {
					final CharSequence value = f.getCharSequenceValue(0);
					final int groupId = f.getArguments().getInt(EXTRA_APP_SHORTCUT_GROUP_ID);

					final Uri contentUri = SimpleContract.getContentUri(getActivity(),
							AppShortcutsProvider.class, AppShortcutsProvider.AppShortcutGroups.class);
					// Groups are matched by widget and group id rather than by an item URI. For
					// example, widget 42 and group 1 update the rows matching "app_widget_id=42
					// AND group_id=1".
					final ContentProviderOperation cpo = ContentProviderOperation
							.newUpdate(contentUri)
							.withSelection(
									"app_widget_id=" + getAppWidgetId() + " AND group_id=" + groupId,
									null).withValue("group_title", value)
							.build();

					new CPOExecutor.Builder(getActivity()).authority(contentUri.getAuthority())
							.addOperation(cpo).pendingIntent(pendingUpdater(getActivity(), getAppWidgetId()))
							.schedule();

					break;
				}
				}
			} else if (f instanceof FragmentActivityPicker) {
				// The task id is the one given to the picker in letUserPickActivity.
				int task = f.getTaskId();

				if (task == TASK_PICK_ACTIVITY_TO_ADD_NEW_SHORTCUT) {
					// Message 0: an activity has been picked.
					if (msg.what == 0) {
						// The loading dialog stays up until the next load result, or until one of
						// the early returns below.
						showProgress();

						final int appWidgetId = getAppWidgetId();
						// Without a valid widget id, nothing is inserted and the loading dialog closes.
						if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
							hideProgress();
							return;
						}

						// The picker stores the chosen activity under
						// EXTRA_ACTIVITY_COMPONENT_NAME in its own arguments.
						final ComponentName cn = f.getArguments().getParcelable(
								FragmentActivityPicker.EXTRA_ACTIVITY_COMPONENT_NAME);

						CharSequence activityDisplayName;
						try {
							// The activity's label is used for both name columns; the user can
							// rename display_name later without changing activity_display_name.
							activityDisplayName = getActivity().getPackageManager().getActivityInfo(cn, 0)
									.loadLabel(getActivity().getPackageManager());
						} catch (PackageManager.NameNotFoundException e) {
							// If the picked activity can no longer be resolved, the error is
							// logged, nothing is written and the loading dialog closes.
							Log.e(CLASSNAME, e.getMessage(), e);
							hideProgress();

							return;
						}

						final Uri contentUri = SimpleContract.getContentUri(getActivity(),
								AppShortcutsProvider.class, AppShortcutsProvider.AppShortcuts.class);
						// The new row joins the group selected at the time the picker result
						// arrives.
						final ContentProviderOperation cpo = ContentProviderOperation.newInsert(contentUri)
								.withValue("app_widget_id", appWidgetId)
								.withValue("group_id", mSelectedGroupId)
								.withValue("activity_class_name", cn.getClassName())
								.withValue("package_name", cn.getPackageName())
								.withValue("display_name", activityDisplayName)
								.withValue("activity_display_name", activityDisplayName)
								.build();

						new CPOExecutor.Builder(getActivity()).authority(contentUri.getAuthority())
								.addOperation(cpo).pendingIntent(pendingUpdater(getActivity(), getAppWidgetId()))
								.schedule();

						// After 500 ms the list scrolls to its last row. It uses whatever the
						// adapter holds then, so if the reload has not finished yet, it scrolls
						// within the old list.
						mRecyclerView.postDelayed(new Runnable() {

							@Override
							public void run() {
								final int itemCount = mAdapter.getItemCount();
								if (itemCount > 0) mRecyclerView.smoothScrollToPosition(itemCount - 1);
							}
						}, 500);
					}
				} else if (task == TASK_PICK_ACTIVITY_TO_UPDATE_EXISTING_SHORTCUT) {
					// Message 0: an activity has been picked.
					if (msg.what == 0) {
						// -1 means no row id was parked by the row's pick-activity command, so
						// nothing is updated.
						long id = getArguments().getLong(EXTRA_APP_SHORTCUT_ID, -1);
						if (id == -1) return;

						final ComponentName cn = f.getArguments().getParcelable(
								FragmentActivityPicker.EXTRA_ACTIVITY_COMPONENT_NAME);

						CharSequence activityDisplayName;
						try {
							activityDisplayName = getActivity().getPackageManager().getActivityInfo(cn, 0)
									.loadLabel(getActivity().getPackageManager());
						} catch (PackageManager.NameNotFoundException e) {
							// No loading dialog is shown on this path, so nothing needs closing
							// before returning.
							Log.e(CLASSNAME, e.getMessage(), e);

							return;
						}

						final Uri contentUri = SimpleContract.getContentItemUri(getActivity(),
								AppShortcutsProvider.class, AppShortcutsProvider.AppShortcuts.class, id);
						// Choosing a new activity also resets display_name to that activity's
						// label, replacing any custom name.
						final ContentProviderOperation cpo = ContentProviderOperation
								.newUpdate(contentUri)
								.withValue("activity_class_name", cn.getClassName())
								.withValue("package_name", cn.getPackageName())
								.withValue("display_name", activityDisplayName)
								.withValue("activity_display_name", activityDisplayName)
								.build();

						new CPOExecutor.Builder(getActivity()).authority(contentUri.getAuthority())
								.addOperation(cpo).pendingIntent(pendingUpdater(getActivity(), getAppWidgetId()))
								.schedule();
					}
				}
			} else {
				// Only the clear-all confirmation sends this code; it deletes this widget's
				// shortcuts in every group, not just the selected tab.
				if (msg.what == MSG_CLEAR_ALL_APP_SHORTCUTS) {
					Uri contentUri = SimpleContract.getContentUri(getActivity(), AppShortcutsProvider.class,
							AppShortcutsProvider.AppShortcuts.class);
					ContentProviderOperation cpo = ContentProviderOperation.newDelete(contentUri)
							.withSelection("app_widget_id = " + getAppWidgetId(), null).build();

					new CPOExecutor.Builder(getActivity()).authority(contentUri.getAuthority())
							.addOperation(cpo).pendingIntent(pendingUpdater(getActivity(), getAppWidgetId()))
							.schedule();
				}
			}
		}
	});

	private final BroadcastReceiver mInternalBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver is registered only for this action; the check still guards the cast
			// below.
			if (ACTION_SET_ADAPTER_THEME.equals(intent.getAction())) {
				LibSettings.AppWidgets.Theme theme = intent.getParcelableExtra(EXTRA_THEME);

				// The same theme object causes no rebind, because changeAppWidgetTheme compares
				// references.
				mAdapter.changeAppWidgetTheme(theme);
			}
		}
	};

	private final TabLayout.OnTabSelectedListener mTabLayoutAppShortcutGroupsOnTabSelectedListener = new TabLayout.OnTabSelectedListener() {

		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			// Tabs are added in cursor row order, so the tab position is also the row that holds
			// its group id.
			mCursorAppShortcutGroups.moveToPosition(tab.getPosition());
			mSelectedGroupId = mCursorAppShortcutGroups.getInt(mCursorAppShortcutGroups
					.getColumnIndex("group_id"));

			// restartLoader drops the previous shortcuts query and runs it again with the new
			// mSelectedGroupId.
			getLoaderManager().restartLoader(mIdLoaderAppShortcuts, null,
					FragmentStatsListAppWidgetAppShortcuts.this);
		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {}
	};

	private void changeCursorAppShortcutGroups(Cursor cursor) {
		// The old cursor is closed here, so nothing else may keep using it after this call.
		if (mCursorAppShortcutGroups != null) mCursorAppShortcutGroups.close();

		mCursorAppShortcutGroups = cursor;
		// Makes onCreateOptionsMenu run again, so the rename action follows the new groups cursor.
		getActivity().supportInvalidateOptionsMenu();

		// A null, closed or empty cursor hides the tab layout entirely.
		if (mCursorAppShortcutGroups != null && !mCursorAppShortcutGroups.isClosed()
				&& mCursorAppShortcutGroups.getCount() > 0) {
			if (mCursorAppShortcutGroups.moveToFirst()) {
				// All tabs are rebuilt so they match the cursor rows one-to-one. Passing true for
				// the row whose group id equals mSelectedGroupId selects that tab.
				mTabLayoutAppShortcutGroups.removeAllTabs();

				do {
					final int groupId = mCursorAppShortcutGroups.getInt(mCursorAppShortcutGroups
							.getColumnIndex("group_id"));
					final String groupTitle = mCursorAppShortcutGroups.getString(mCursorAppShortcutGroups
							.getColumnIndex("group_title"));

					mTabLayoutAppShortcutGroups.addTab(mTabLayoutAppShortcutGroups.newTab().setText(
							groupTitle), groupId == mSelectedGroupId);
				} while (mCursorAppShortcutGroups.moveToNext());

				mTabLayoutAppShortcutGroups.setVisibility(View.VISIBLE);
			} else mTabLayoutAppShortcutGroups.setVisibility(View.GONE);
		} else mTabLayoutAppShortcutGroups.setVisibility(View.GONE);
	}

	private void letUserPickActivity(int taskId) {
		// The task id travels with the picker and comes back through getTaskId in mFad7Messenger.
		new FragmentActivityPicker(this, taskId).show(getFragmentManager());
	}

	/**
	 * Finds which provider class among Constants.APP_WIDGET_PROVIDER_CLASSES owns this widget id;
	 * when none does, the result is null and the operations are scheduled with a null pending
	 * intent.
	 */
	private static PendingIntent pendingUpdater(Context context, int appWidgetId) {
		Class cls = AppWidgetUtils.getAppWidgetClassById(context, Constants.APP_WIDGET_PROVIDER_CLASSES,
				appWidgetId);

		return cls != null ? UpdateAllWidgetsWorker.buildPendingUpdate(context, cls) : null;
	}
}
