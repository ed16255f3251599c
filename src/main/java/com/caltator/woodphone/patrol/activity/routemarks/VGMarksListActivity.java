/*
 * Shows a single-choice list of ten placeholder marks made by generateTestData and sorted by name
 * through an adapter that wraps dataList. Each row shows only its name, and its icon opens a popup
 * whose delete and edit entries just show toasts with the row position. The options menu's
 * delete-all entry returns without acting, and runAddingUserMapActivity starts the map-adding
 * activity. onClickGotoMapRoot and onClickGotoUpDir both refill the list through updateListView.
 */
package com.caltator.woodphone.patrol.activity.routemarks;

import android.content.Intent;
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
import com.caltator.woodphone.patrol.map.addmap.VGFileListAndAddingUserMapActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class VGMarksListActivity extends AppCompatActivity {
    static final String TAG = VGMarksListActivity.class.toString();

    private MenuItem openMapMenuItem;
    private Menu menuBar;
    private ListView listLV;

    private VGMarksListAdapter adapter;
    private List<MarksItem> dataList = new ArrayList<MarksItem>();

    static volatile long count = 0;

    File lastChoiceDir = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_marks_list);

        setTitle("Список путевых точек");

        initListView();

        // Fills the list with the ten test rows; the argument is ignored.
        updateListView(null);

    }

    private MarksItem getChoisedItem() {
        ListView lvMarkList = findViewById(R.id.map_list_map_list);
        // Reads the checked position from the view with id map_list_map_list and toasts a prompt
        // when nothing is checked.
        int choisePosition = lvMarkList.getCheckedItemPosition();
        if (choisePosition == AdapterView.INVALID_POSITION) {
            Toast.makeText(this,"Выберите карту.....", Toast.LENGTH_SHORT).show();
            return null;
        }
        MarksItem choisedItem = dataList.get(choisePosition);
        // The chosen row's name is echoed in a toast before it is returned.
        Toast.makeText(this,"Выбрана карта....." + choisedItem.name, Toast.LENGTH_SHORT).show();
        return choisedItem;
    }


    private List<MarksItem> generateTestData() {
        List<MarksItem> testList = new ArrayList<MarksItem>();
        for (int i = 1; i <= 10; i++) {
            MarksItem item = new MarksItem();
            item.name = "item-name =" + String.valueOf(i);
            item.name2 = "item-name2=" + String.valueOf(i);
            item.name3 = "item-name3=" + String.valueOf(i);
            testList.add(item);
        }
        return testList;
    }

	// ListView in declared in layout file, we need to prepare it by creating
	// adapter and setting it as listview data.
    private void initListView() {
        adapter = new VGMarksListAdapter(dataList);
        // dataList is still empty here, so the sort only matters once updateListView has filled
        // it.
        adapter.sort();

        listLV = findViewById(R.id.marks_list);
        // Single-choice mode is what lets a checked position be read back later.
        listLV.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listLV.setAdapter(adapter);
        listLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toasts the zero-based position, so tapping the first row shows "0".
                Toast.makeText(getApplicationContext(), Integer.valueOf(position).toString(), Toast.LENGTH_SHORT).show();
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
        this.getMenuInflater().inflate(R.menu.marks_list_menu, menu);
        menuBar = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id != R.id.markslist_mi_delete_all) {
            // Ids other than delete-all fall through to the base class.
            return super.onOptionsItemSelected(item);
        }
        return menuDeleteAll();
    }

	// delete all items in markslist: not implemented yet
    private boolean menuDeleteAll() {

		// Returning true marks the menu item as handled even though nothing is deleted.
		return true;
    }


	// if we need to run activity to add new map -run it.
    boolean runAddingUserMapActivity() {
        // Starts VGFileListAndAddingUserMapActivity on top of this one.
        Intent intent = new Intent(this, VGFileListAndAddingUserMapActivity.class);
        startActivity(intent);
        return true;
    }

    // Refill the list with test data; the argument is ignored
    private void updateListView(Object arg) {

        dataList.clear();

        // The data always comes from generateTestData, never from storage.
        List<MarksItem> tmp = generateTestData();

        dataList.addAll(tmp);

        adapter.notifyDataSetChanged();
        // Sorting after the refill orders rows by the name strings.
        adapter.sort();
    }

    public void onClickGotoMapRoot(View view) {
        updateListView(null);
    }

    public void onClickGotoUpDir(View view) {
        try {
            // lastChoiceDir is never assigned here, so the list is refilled as from the root.
            updateListView(lastChoiceDir == null ? null : lastChoiceDir.getParentFile());
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    private class VGMarksListAdapter extends ArrayAdapter<MarksItem> {
        public VGMarksListAdapter(List<MarksItem> markList) {
            // Resource id 0 is passed because getView inflates list_item_marks_item itself.
            super(VGMarksListActivity.this, 0, markList);
        }

        public void sort() {
            super.sort(new VGMarksListComparator());
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // If we weren't given a view, inflate one
            if (convertView == null) {
                // A recycled view keeps its old listener, so a new one is set on each bind to
                // capture the current position.
                convertView = getLayoutInflater().inflate(R.layout.list_item_marks_item, null);
            }
            // Configure the view for this mark
            MarksItem marksItem = getItem(position);

            TextView name = convertView.findViewById(R.id.li_marks_name);
            // Only the name is shown; name2 and name3 are filled but never displayed.
            name.setText(marksItem.name);

            ImageView imageClick = convertView.findViewById(R.id.li_marks_3point_image);
            try {
                imageClick.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (v.getId() == R.id.li_marks_3point_image) {
                            {
                                // The popup is anchored to the tapped icon.
                                PopupMenu popup = new PopupMenu(getApplicationContext(), v);
                                popup.getMenuInflater().inflate(R.menu.mark_item_menu, popup.getMenu());
                                popup.show();

                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    public boolean onMenuItemClick(MenuItem item) {
                                        // Any other menu id is ignored, but true is still returned
                                        // so the popup treats the click as handled.
                                        switch (item.getItemId()) {
                                            case R.id.markitem_mi_delete:
                                                Toast.makeText(getApplicationContext(), "Add to Wish List Clicked at position  : " + position, Toast.LENGTH_LONG).show();
                                                MarksItem item1 = getItem(position);
                                                break;
                                            case R.id.markitem_mi_edit:
                                                Toast.makeText(getApplicationContext(), " Install Clicked at position  : " + position, Toast.LENGTH_LONG).show();
                                                break;
                                        }
                                        return true;
                                    }
                                });
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    private class VGMarksListComparator implements Comparator<MarksItem> {
        @Override
        public int compare(MarksItem lhs, MarksItem rhs) {
            // Plain string comparison, so "item-name =10" sorts between "item-name =1" and
            // "item-name =2", because '0' and '1' come before '='-free digits only by character
            // code: "1" is a prefix of "10", and '1' is less than '2'.
            int res = lhs.name.compareTo(rhs.name);
            return res;
        }
    }

    class MarksItem {
        public String name;
        public String name2;
        public String name3;
    }


}
