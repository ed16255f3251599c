/*
 * Shows the stored route marks in a single-choice list and lets the user delete one of them.
 * updateListView rebuilds the shared dataList from the database through prepareListData and
 * selectAllRouteMarks. The adapter, which was built over that same list, then redraws and sorts it
 * by event time. Tapping a row's icon checks that row and opens a popup, and its delete entry
 * opens a confirmation dialog that reads the checked row, deletes its mark by id and rebuilds the
 * list. The options menu's delete-all entry only shows a notice.
 */
package com.caltator.woodphone.patrol.activity.routemarks;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.db.VGDBHelper;
import com.caltator.woodphone.patrol.db.VGStorage;
import com.caltator.woodphone.patrol.db.model.VGTMarks;
import com.caltator.woodphone.patrol.dialog.VGAddUserMapDialog;
import com.caltator.woodphone.patrol.util.VGUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class VGMarkListActivityV2 extends AppCompatActivity {
	static final String TAG = VGMarkListActivityV2.class.toString();
	private MenuItem deleteAllMenuItem;
	private Menu menuBar;
	private ListView listLV;

	private VGMarkListAdapter adapter;


	/**
	 * Backing list of the adapter. It is never reassigned here, only cleared and refilled in
	 * place, so the adapter and getChoisedItem always read the same object.
	 */
	private List<DataItem> dataList = new ArrayList<DataItem>();


	/**
	 * Ends with a space so prepareListData can append the mark count in parentheses.
	 */
	static final String title = "Список путевых точек ";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.marklist_act_layout);
		setTitle(title);

		initListView();

		// The argument is ignored; the list is filled from the database, which also sets the
		// counted title.
		this.updateListView(null);
	}

	private DataItem getChoisedItem() {
		ListView lvMarkList = findViewById(R.id.markli_mark_list);
		// Works only because initListView puts the list in single-choice mode; with no checked row
		// the result is INVALID_POSITION.
		int choisePosition = lvMarkList.getCheckedItemPosition();
		if (choisePosition == AdapterView.INVALID_POSITION) {
			Toast.makeText(this, "Выберите ....", Toast.LENGTH_SHORT).show();
			return null;
		}
		// Positions index dataList directly, because the adapter displays and sorts that same
		// list.
		return dataList.get(choisePosition);
	}


	private List<DataItem> generateTestData() {
		List<DataItem> testList = new ArrayList<DataItem>();
		for (int i = 1; i <= 10; i++) {
			DataItem item = new DataItem();
			item.time = "item-time =" + String.valueOf(i);
			item.note = "item-note=" + String.valueOf(i);
			item.latlong = "item-latlong=" + String.valueOf(i);
			testList.add(item);
		}
		return testList;
	}

	// Prepare list of all stored route marks to display
	private List<DataItem> prepareListData() {
		List<VGTMarks> dbList = this.selectAllRouteMarks();
		int markCount = dbList.size();
		// With three stored marks the title becomes "Список путевых точек (3)".
		setTitle(title + "(" + markCount + ")");

		List<DataItem> adapterList = new ArrayList<DataItem>();
		for (VGTMarks rec : dbList) {
			DataItem item = new DataItem();
			String time = VGUtils.formateDate_MM_dd_yy_HH_mm(rec.getEventtime());
			item.time = "Время: " + time;
			// The raw event time is kept next to the formatted text because the comparator sorts
			// on this number, not on the display string.
			item.eventtime = rec.getEventtime();
			item.note = "Запись: " + rec.getNote();
			// %.4f rounds to four decimals, so a latitude of 55.75583 shows as "55.7558". The
			// decimal separator follows the default locale.
			String latlong = (String.format(" (  %.4f", rec.getLatitude())
					+ String.format("; %.4f  )", rec.getLongitude()));
			item.latlong = "Широт; Долг: " + latlong;
			// The database id is what deleteRouteMarkFromDB later needs to remove this row.
			item._id = rec.get_id();
			adapterList.add(item);
		}
		return adapterList;
	}


	// ListView in declared in layout file, we need to prepare it by creating
	// adapter and setting it as listview data.
	private void initListView() {
		adapter = new VGMarkListAdapter(dataList);
		// The list is still empty here, so this sort has no effect; the real ordering happens in
		// updateListView after the data arrives.
		adapter.sort();

		listLV = findViewById(R.id.markli_mark_list);
		listLV.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listLV.setAdapter(adapter);
		listLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		// configure divider (and its height)
		final ColorDrawable divcolor = new ColorDrawable(getResources().getColor(R.color.routelist_divider));
		listLV.setDivider(divcolor);
		listLV.setDividerHeight(2);
	}

	private void _____MENU_______() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar.
		this.getMenuInflater().inflate(R.menu.marklist_act_menu, menu);
		menuBar			= menu;
		deleteAllMenuItem = menu.findItem(R.id.sample_3p_mi_delete_all);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		//noinspection SimplifiableIfStatement
		if (id != R.id.markli_mi_delete_all) {
			// Every id other than delete-all goes to the base class, which handles Home/Up.
			return super.onOptionsItemSelected(item);
		}
		return menuDeleteAll();
	}

	// delete all items in markslist: not implemented yet, only shows a notice
	private boolean menuDeleteAll() {

		Toast.makeText(this, "Функция пока не работает.", Toast.LENGTH_SHORT).show();

		return true;
	}


	/**
	 * Shows VGAddUserMapDialog as a fragment under the tag "fragment_edit_name", passing it the
	 * application context and the given directory before showing.
	 */
	protected void menuShowCustomDialog(File dirData) {
		FragmentManager fm = getFragmentManager();
		VGAddUserMapDialog editNameDialog = new VGAddUserMapDialog();

		Context context = getApplicationContext();
		editNameDialog.setDialogData(context, dirData);
		editNameDialog.setStyle(0, R.style.dialog);

		editNameDialog.show(fm, "fragment_edit_name");
	}

	private boolean menuShowAlertDialog(final DataItem dataitem) {

		// The argument is only checked for null; the dialog text and the deletion use the row
		// currently checked in the list.
		if (dataitem == null) {
			return true;
		}

		try {
			// The icon handler checks its row before opening the popup, so the checked row is the
			// one whose icon was tapped.
			final DataItem choisedItem = getChoisedItem();
			if (choisedItem == null) {
				return true;
			}

			final String message = "Вы собираетесь удалить путевую точку:\n" +
					choisedItem.time + ".\n" +
					choisedItem.note + ".\n" +
					choisedItem.latlong + ".\n" +
					"После удаления отменить операцию нельзя. ";

			final String buttonDelete = "Удалить";
			final String buttonCancel = "Отмена";

			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("Удаление путевой точки");
			ad.setMessage(message);

			ad.setPositiveButton(buttonDelete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						// After the delete, the list is rebuilt from the database so the removed
						// mark disappears and the title count drops by one; failures are only
						// printed.
						deleteRouteMarkFromDB(choisedItem._id);
						updateListView(null);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});

			final Context activity = this;
			ad.setNegativeButton(buttonCancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Toast.makeText(activity, "Удаление отменено.", Toast.LENGTH_SHORT).show();
				}
			});

			// Back or a tap outside the dialog cancels it, which shows the "nothing chosen" toast
			// instead of the cancel-button toast.
			ad.setCancelable(true);
			ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Toast.makeText(activity, "Вы ничего не выбрали.", Toast.LENGTH_LONG).show();
				}
			});

			ad.show();

		} catch (Exception ex) {
			ex.printStackTrace();
			// False is returned only when building or showing the dialog throws.
			return false;
		}

		return true;
	}

	private void updateListView(Object arg) {

		// Clearing first keeps rows from the previous load from staying alongside the fresh ones.
		dataList.clear();

		List<DataItem> listData = prepareListData();

		dataList.addAll(listData);

		adapter.notifyDataSetChanged();
		// Sorting runs after the refill, so newly loaded marks come out ordered by event time.
		adapter.sort();
	}


	private List<VGTMarks> selectAllRouteMarks() {
		VGDBHelper dbHelper = VGStorage.getInstance().getDbHelper();
		VGDBHelper.VGMarksCursor cursor = dbHelper.selectMarks(null, 0L, 0, 1000, true);
		List<VGTMarks> dbMarks = new ArrayList<VGTMarks>();
		// When the cursor has no rows the list stays empty; the cursor is closed in both cases
		// before returning.
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				VGTMarks tmark = cursor.getMarks();
				dbMarks.add(tmark);
			}
		}
		cursor.close();
		return dbMarks;
	}

	private void deleteRouteMarkFromDB(final Long markId) {
		if (markId == null)
			return;
		VGDBHelper dbHelper = VGStorage.getInstance().getDbHelper();
		int numDeleted = dbHelper.deleteMarks(markId);
		// The toast appears only when the helper reports at least one deleted row.
		if (numDeleted >= 1) {
			Toast.makeText(this, "Путевая точка удалена", Toast.LENGTH_SHORT).show();
		}
	}

	private class VGMarkListAdapter extends ArrayAdapter<DataItem> {

		public VGMarkListAdapter(List<DataItem> markList) {
			// Resource id 0 is passed because getView inflates its own row layout instead.
			super(VGMarkListActivityV2.this, 0, markList);
		}

		public void sort() {
			// Rows are ordered by the time of their marks, earliest first.
			super.sort(new VGMarkListComparator());
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// If we weren't given a view, inflate one
			if (convertView == null) {
				// Views are recycled, so the click listener below is set again on every bind to
				// capture the row's current position.
				convertView = getLayoutInflater().inflate(R.layout.marklist_list_item, null);
			}
			// Configure the view for this mark
			final DataItem dataItem = getItem(position);

			TextView time = convertView.findViewById(R.id.markli_list_item_time);
			time.setText(dataItem.time);

			TextView note = convertView.findViewById(R.id.markli_list_item_note);
			note.setText(dataItem.note);

			TextView latlong = convertView.findViewById(R.id.markli_list_item_latlong);
			latlong.setText(dataItem.latlong);

			ImageView imageClick = convertView.findViewById(R.id.markli_list_item_sample_3p_image);
			try {
				imageClick.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (v.getId() == R.id.markli_list_item_sample_3p_image) {
							// select this item in listview
							ListView lvList = findViewById(R.id.markli_mark_list);
							// The row is checked before its state is read, so the first tap on an
							// icon both selects the row and opens the popup.
							lvList.setItemChecked(position, true);
							int checkSelection = lvList.getCheckedItemPosition();
							if (checkSelection == AdapterView.INVALID_POSITION) {
								return;
							}

							PopupMenu popup = new PopupMenu(getApplicationContext(), v);
							popup.getMenuInflater().inflate(R.menu.marklist_3p_item_menu, popup.getMenu());
							popup.show();

							popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								public boolean onMenuItemClick(MenuItem item) {
									if (item.getItemId() == R.id.markli_3p_mi_delete) {
										// Uses the position captured when the row was bound;
										// menuShowAlertDialog itself acts on the checked row.
										DataItem dataitem = getItem(position);
										// alert dialog
										menuShowAlertDialog(dataitem);

									}
									return true;
								}
							});
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}

	private class VGMarkListComparator implements Comparator<DataItem> {
		@Override
		public int compare(DataItem lhs, DataItem rhs) {
			// Throws NullPointerException if any item has a null event time.
			int res = lhs.eventtime.compareTo(rhs.eventtime);
			return res;
		}
	}

	class DataItem {
		public String time;
		public String note;
		public String latlong;

		Long _id;
		/**
		 * eventtime is the sort key and _id the delete key; neither is shown to the user.
		 */
		Long eventtime;
	}


}
