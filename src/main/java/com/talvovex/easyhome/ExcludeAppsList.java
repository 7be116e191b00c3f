/*
 * Lets the user check apps in a list of launchable apps and stores the checked package names in
 * default SharedPreferences, joined with "|", under the key passed as the intent's EXTRA_TITLE.
 * refreshApps fills three parallel lists (package, label, icon) and gives the package names to the
 * adapter, then restore re-checks saved entries. Row taps and the single menu item change checks.
 * Past a small count they require isAnim; otherwise showDlg offers the store listing of the
 * AUTOSTART package. mSaved tracks unsaved changes, and onPause writes them through save and then
 * finishes the activity.
 */
package com.talvovex.easyhome;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExcludeAppsList extends ListActivity implements
		MenuItem.OnMenuItemClickListener {

	Context mContext;
	public static final String EXCLUDE_LIST = "exclude_list";
	public static final String ANIMATION = HomeActivity.class.getPackage()
			.getName();
	/**
	 * ANIMATION is this app's package name and AUTOSTART is that name plus ".pro"; isAnim compares
	 * their signatures.
	 */
	public static final String AUTOSTART = ANIMATION + ".pro";

	private PackageManager mPackageManager;

	private static final int MENU_DELETE = 0;

	SharedPreferences myPreference;
	SharedPreferences.Editor editor;

	int listitem;

	String appsExcl;
	String appsFav2;
	/**
	 * Preference key for the selection, read from the launching intent's EXTRA_TITLE.
	 */
	String exType;

	int limit;

	private AppsAdapter mAppsAdapter;

	private ArrayList<ComponentName> appsExclude = null;

	private ArrayList<String> packageName = null;
	private ArrayList<String> appLabel = null;
	/**
	 * Parallel lists indexed by list position: getView reads label and icon at the same index as
	 * the package name the adapter holds, so every insertion must touch all three at one index.
	 */
	private ArrayList<Drawable> iconItems = null;

	Boolean items = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		this.setTitle(getString(R.string.app_select));
		setContentView(R.layout.exclude_list);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);

		myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		editor = myPreference.edit();
		exType = getIntent().getStringExtra(Intent.EXTRA_TITLE);
		limit = 2;

		mPackageManager = getPackageManager();
		mAppsAdapter = new AppsAdapter(this, R.layout.exclude_list_item);
		mAppsAdapter.setNotifyOnChange(true);
		setListAdapter(mAppsAdapter);
		refreshApps();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Each pause saves pending changes and then closes the list.
		save();
		finish();
	}

	/**
	 * True only when checkSignatures reports SIGNATURE_MATCH, which requires the AUTOSTART package
	 * to be installed and signed like this app's package; a missing package gives a non-match.
	 */
	public Boolean isAnim() {
		PackageManager pm = getPackageManager();
		boolean autoflag = pm.checkSignatures(ANIMATION, AUTOSTART) == PackageManager.SIGNATURE_MATCH;
		if (autoflag)
			return true;
		else
			return false;
	}

	/**
	 * False after any tap or bulk change; save skips writing while it is true, and restore sets it
	 * so an untouched list is not rewritten.
	 */
	private boolean mSaved;

	private void save() {
		if (!mSaved) {
			// Builds the checked package names joined by "|", e.g. checks at positions 0 and 3
			// store those two names as "first|second"; with no checks an empty string is stored,
			// which later restores nothing.
			StringBuilder string = new StringBuilder("");
			String app;
			int size = getListView().getCount();
			for (int i = 0; i < size; i++) {
				if (getListView().isItemChecked(i)) {
					app = (String) getListView().getItemAtPosition(i);
					if (string.length() > 0)
						string.append("|");
					string.append(app);
				}
			}
			editor.putString(exType, string.toString());
			editor.commit();
			mSaved = true;
		}
	}

	private void restore() {
		List<String> apps = new ArrayList<String>();
		// split takes a regex, so the pipe is escaped; a missing key yields "none", which matches
		// no package and checks nothing.
		for (String app : myPreference.getString(exType, "none").split("\\|")) {
			apps.add(app);
			Log.i("restore pkg", app);
		}

		int size = getListAdapter().getCount();
		String info;

		for (int i = 0; i < size; i++) {
			info = (String) getListAdapter().getItem(i);
			if (apps.contains(info))
				getListView().setItemChecked(i, true);
		}
		mSaved = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_DELETE, 0, getString(R.string.apps_all))
				.setOnMenuItemClickListener(this)
				.setShowAsActionFlags(
						MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean eventConsumed = false;

		switch (item.getItemId()) {
		case MENU_DELETE: {
			// With nothing checked the item checks every row; with anything checked it clears all
			// rows; both paths require isAnim.
			items = getListView().getCheckedItemCount() == 0;
			if (items)
				all();
			else
				delete();
			eventConsumed = true;
		}
		}

		return eventConsumed;
	}

	private void delete() {
		if (isAnim()) {
			for (int i = 0; i < getListView().getCount(); i++)
				getListView().setItemChecked(i, false);
			mSaved = false;
		} else
			showDlg();
	}

	private void all() {
		if (isAnim()) {
			for (int i = 0; i < getListView().getCount(); i++)
				getListView().setItemChecked(i, true);
			mSaved = false;
		} else
			showDlg();
	}

	private void showDlg() {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setCancelable(false);
		alt_bld.setTitle(getString(R.string.pro_info));
		alt_bld.setMessage(getString(R.string.pro_max));
		alt_bld.setPositiveButton(getString(R.string.pro_buy),
				new OkOnClickListener());
		alt_bld.setNegativeButton(android.R.string.ok,
				new CancelOnClickListener());
		AlertDialog alert = alt_bld.create();
		alert.show();
	}

	/**
	 * Query the device for a list of the installed apps
	 */
	private void refreshApps() {
		final List<ResolveInfo> apps;
		appLabel = new ArrayList<String>();
		packageName = new ArrayList<String>();
		iconItems = new ArrayList<Drawable>();
		try {
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			apps = mPackageManager.queryIntentActivities(mainIntent, 0);
			Collections.sort(apps, new ResolveInfo.DisplayNameComparator(
					mPackageManager));

			// onCreate runs on the UI thread, so runOnUiThread executes this body immediately,
			// before onCreate returns.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A package with several launcher activities appears once per activity.
					for (ResolveInfo app : apps) {
						appLabel.add(app.loadLabel(mPackageManager).toString());
						packageName.add(app.activityInfo.packageName);
						iconItems.add(app.loadIcon(mPackageManager));
					}
					try {
						String appName = mPackageManager
								.getApplicationLabel(
										mPackageManager.getApplicationInfo(
												"com.android.phone",
												PackageManager.GET_META_DATA))
								.toString();
						Drawable appIcon = mPackageManager
								.getApplicationIcon("com.android.phone");
						// Inserted at index 0 of all three lists; the system UI entry below is
						// then inserted ahead of it, giving the order system UI, phone, then the
						// sorted apps. If a lookup throws, it does so before any add, so the lists
						// stay aligned.
						iconItems.add(0, appIcon);
						appLabel.add(0, appName);
						packageName.add(0, "com.android.phone");
					} 					catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					try {
						// Fixed label; only the icon comes from the package.
						String appName = "Android";
						Drawable appIcon = mPackageManager
								.getApplicationIcon("com.android.systemui");
						iconItems.add(0, appIcon);
						appLabel.add(0, appName);
						packageName.add(0, "com.android.systemui");
					} 					catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					mAppsAdapter.clear();
					mAppsAdapter.addAll(packageName);
					// Must follow addAll, since restore matches saved names against the adapter
					// items by position.
					restore();
				}
			});

		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					"Android crashed, too many apps installed?",
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean eventConsumed = super.onMenuItemSelected(featureId, item);

		switch (item.getItemId()) {
		case android.R.id.home:
			// Up in the action bar finishes the activity; onPause then saves the selection.
			finish();
			eventConsumed = true;
			break;

		}
		return eventConsumed;
	}

	/**
	 * ArrayAdapter to manage the array collection and transforms it into list
	 * items
	 */
	private class AppsAdapter extends ArrayAdapter<String> {
		private final LayoutInflater mInfaltor;

		public AppsAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);

			mInfaltor = LayoutInflater.from(context);
			mContext = context;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			String item = getItem(position);

			final View row;
			// Reuses convertView when given; the row is rebound and gets fresh listeners that
			// capture this position.
			if (convertView == null) {
				row = mInfaltor.inflate(R.layout.exclude_list_item, parent,
						false);
			} else {
				row = convertView;
			}
			final ImageView icon = (ImageView) row.findViewById(R.id.icon);
			final TextView title = (TextView) row.findViewById(R.id.title);
			icon.setImageDrawable(iconItems.get(position));
			title.setText(appLabel.get(position));
			row.setTag(packageName.get(position));
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row root must implement Checkable. Unchecking is always allowed;
					// checking a new row is allowed with isAnim or while at most one row is
					// checked. With one row checked, a tap checks a second, and a tap on a third
					// then shows the dialog.
					Boolean state = ((Checkable) row).isChecked();
					if (state)
						getListView().setItemChecked(position,
								!((Checkable) row).isChecked());
					else {
						if (isAnim() || getListView().getCheckedItemCount() <= 1)
							getListView().setItemChecked(position,
									!((Checkable) row).isChecked());
						else
							showDlg();
					}
					// Set even when the dialog is shown, so save runs on the next pause.
					mSaved = false;

				}
			});
			row.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// A long press shows the row's package name.
					Toast.makeText(mContext,
							packageName.get(position),
							Toast.LENGTH_SHORT).show();

					return true;
				}
			});

			return row;
		}
	}

	final class OkOnClickListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Tries the store app's market scheme and falls back to a web page of the same listing
			// if no activity handles it.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=com.talvovex.easyhome.pro")));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=com.talvovex.easyhome.pro")));
			}
			dialog.dismiss();
		}
	}

	final class CancelOnClickListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
}
