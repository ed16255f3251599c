/*
 * Demo screen that lists ten generated three-line items in a single-choice ListView. onCreate
 * builds the adapter over the shared dataList, then updateListView refills that same list and
 * sorts it by name through the adapter. Each row's three-dot image checks its row and opens a
 * popup menu. Its delete item shows a confirmation alert about the checked item, and its edit item
 * opens VGAddUserMapDialog. The options-menu delete-all item only reports the checked item in a
 * toast.
 */
package com.caltator.woodphone.patrol.samples;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.caltator.woodphone.patrol.dialog.VGAddUserMapDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class VGSample3PListActivity
        extends AppCompatActivity {

    static final String TAG = VGSample3PListActivity.class.toString();
    private VGSample3PListAdapter adapter;
    /**
     * The adapter is built over this very list object, so clearing and refilling it is what the
     * screen shows. Assigning a new list to the field would detach it from the adapter.
     */
    private List<DataItem> dataList = new ArrayList<DataItem>();
    private ListView listLV;

    private Menu menuBar;
    private MenuItem deleteAllMenuItem;

    File lastChoiceDir = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sample_activity_3p_list);
        setTitle("Sample 3p List");
        // Must run before updateListView, which calls the adapter and would otherwise hit a null
        // field.
        initListView();
        updateListView(null);
    }

    /**
     * Returns null and shows a toast when no row is checked. Otherwise it takes the item at the
     * checked index in dataList. That lookup matches the screen only because adapter.sort reorders
     * dataList itself in place.
     */
    private DataItem getChoisedItem() {
        ListView lvRouteList = findViewById(R.id.sample_3p_list);
        int checkItemIdx = lvRouteList.getCheckedItemPosition();
        if (checkItemIdx == AdapterView.INVALID_POSITION) {
            String mess = "Выберите ....";
            Toast.makeText(this, mess, Toast.LENGTH_SHORT).show();
            return null;
        }

        DataItem item = dataList.get(checkItemIdx);
        String mess = "Выбрана ....." + item.name;
        Toast.makeText(this, mess, Toast.LENGTH_SHORT).show();
        return item;

    }

    /**
     * Produces names from "item-name =1" to "item-name =10". Their string order is what the
     * comparator sorts on.
     */
    private List<DataItem> generateTestData() {
        List<DataItem> list = new ArrayList<DataItem>();
        for (int i = 1; i <= 10; i++) {
            DataItem item = new DataItem();
            item.name = "item-name =" + String.valueOf(i);
            item.name2 = "item-name2=" + String.valueOf(i);
            item.name3 = "item-name3=" + String.valueOf(i);
            list.add(item);
        }
        return list;
    }

    class DataItem {
        public String name;
        public String name2;
        public String name3;
    }

    private void initListView() {
        // Sorting here acts on a still-empty list. The visible order comes from the sort in
        // updateListView.
        adapter = new VGSample3PListAdapter(dataList);
        adapter.sort();
        listLV = findViewById(R.id.sample_3p_list);
        // Single-choice mode is what makes getCheckedItemPosition meaningful. Tapping a row or its
        // three-dot image checks that row.
        listLV.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listLV.setAdapter(adapter);

        listLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                Toast.makeText(getApplicationContext(), Integer.valueOf(position).toString(), Toast.LENGTH_SHORT).show();
            }
        });
        // Draws a 2-pixel divider in the resource colour between rows.
        ColorDrawable divcolor = new ColorDrawable(getResources().getColor(R.color.routelist_divider));
        listLV.setDivider(divcolor);
        listLV.setDividerHeight(2);
    }

    private void _____MENU_______() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sample_3p_list_menu, menu);
        this.menuBar = menu;
        this.deleteAllMenuItem = menu.findItem(R.id.sample_3p_mi_delete_all);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sample_3p_mi_delete_all) {
            return menuDeleteAll();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Calls getChoisedItem only for its toast, and returns true to mark the menu click as handled.
     */
    private boolean menuDeleteAll() {
        getChoisedItem();
        return true;
    }

    /**
     * Shows the dialog fragment with the given start directory. The row's edit action passes null.
     */
    protected void menuShowCustomDialog(File lastDir) {
        FragmentManager fm = getFragmentManager();
        VGAddUserMapDialog d = new VGAddUserMapDialog();
        d.setDialogData(getApplicationContext(), lastDir);
        d.setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog);
        d.show(fm, "fragment_edit_name");

    }


    /**
     * Returns true when the dialog is shown or nothing is checked. It returns false only if
     * building or showing the dialog threw.
     */
    private boolean menuShowAlertDialog() {
        try {
            final String NAME_DIALOG_MAP = "Удаление карты с телефона";

            final DataItem choisedItem = getChoisedItem();
            // getChoisedItem has already shown a toast asking the user to choose, so this path
            // just reports the click as handled.
            if (choisedItem == null) {
                return true;
            }

            String message = "Вы собираетесь удалить карту:\n" +
                    choisedItem.name + ".\n" +
                    "В дальнейшем если Вам будет нужна эта карта Вы сможете повторно загрузить карту с сервера.";


            String deleteButtonName = "Удалить";
            String cancelButtonName = "Отмена";


            // Captured as a final local so the anonymous listeners can reach the activity's
            // adapter and list view.
            final VGSample3PListActivity activity = this;
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle(NAME_DIALOG_MAP);  // заголовок
            ad.setMessage(message); // сообщение


            ad.setPositiveButton(deleteButtonName, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        String mess;
                        {
                            {
                                mess = "Карта: ";
                                mess += "\n" + choisedItem.name + ".";
                                mess += "\n \u0423\u0434\u0430\u043B\u0435\u043D\u0430 \u0443\u0441\u043F\u0435\u0448\u043D\u043E.";
                                Toast.makeText(activity, mess, Toast.LENGTH_LONG).show();
                            }

                            // Re-sorts, notifies the adapter and invalidates the views, so the
                            // rows on screen redraw from dataList.
                            activity.adapter.sort();
                            activity.adapter.notifyDataSetChanged();
                            activity.listLV.invalidateViews();
                            activity.listLV.refreshDrawableState();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


            ad.setNegativeButton(cancelButtonName, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String mess = "Удаление карты отменено.";
                    Toast.makeText(activity, mess, Toast.LENGTH_SHORT).show();
                }
            });


            // Makes back or an outside tap fire the cancel listener below, which is separate from
            // pressing the negative button.
            ad.setCancelable(true);
            ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    String mess = "Вы ничего не выбрали.";
                    Toast.makeText(activity, mess, Toast.LENGTH_LONG).show();
                }
            });


            ad.show();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Throws away the current contents and loads ten fresh items. The sort that follows reorders
     * dataList in place, and getChoisedItem relies on that for its index lookup.
     */
    private void updateListView(Object arg) {
        dataList.clear();
        dataList.addAll(generateTestData());
        adapter.notifyDataSetChanged();
        adapter.sort();
    }


    private class VGSample3PListAdapter
            extends ArrayAdapter<DataItem> {

        public VGSample3PListAdapter(List<DataItem> routeList) {
            super(VGSample3PListActivity.this, 0, routeList);
        }

        public void sort() {
            super.sort(new VGSample3PListComparator());
        }

        /**
         * position is final so the listeners can capture it. Because recycled views get a new
         * click listener on every bind, each listener always refers to the row it is currently
         * showing.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup container) {

            if (convertView == null) {
                LayoutInflater layoutInflater = getLayoutInflater();
                convertView = layoutInflater.inflate(R.layout.sample_list_item_3p_item, null);
            }

            DataItem dataItem = getItem(position);

            TextView mapName = convertView.findViewById(R.id.sample_3p_li_name);
            mapName.setText(dataItem.name);

            TextView mapName2 = convertView.findViewById(R.id.sample_3p_li_name2);
            mapName2.setText(dataItem.name2);


            TextView mapName3 = convertView.findViewById(R.id.sample_3p_li_name3);
            mapName3.setText(dataItem.name3);

            ImageView imageClick = convertView.findViewById(R.id.sample_3p_li_3point_image);
            try {
                imageClick.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.sample_3p_li_3point_image) {
                            ListView lvRouteList = findViewById(R.id.sample_3p_list);
                            lvRouteList.getCheckedItemPosition();
                            // Checks this row before the popup opens, so the delete path's call to
                            // getChoisedItem finds this item.
                            lvRouteList.setItemChecked(position, true);

                            PopupMenu popup = new PopupMenu(getApplicationContext(), v);
                            MenuInflater inflater = popup.getMenuInflater();
                            inflater.inflate(R.menu.sample_3p_item_menu, popup.getMenu());
                            popup.show();
                            // Registered right after show, which still happens before the user can
                            // pick an item.
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.sample_3p_mi_delete:
                                            DataItem dataitem = getItem(position);
                                            Toast.makeText(getApplicationContext(), dataitem.name + " Delete_  : " + position, Toast.LENGTH_LONG).show();
                                            menuShowAlertDialog();

                                            return true;
                                        case R.id.sample_3p_mi_edit:

                                            dataitem = getItem(position);
                                            Toast.makeText(getApplicationContext(), dataitem.name + " Edit_ : " + position, Toast.LENGTH_LONG).show();
                                            menuShowCustomDialog(null);

                                            return true;
                                        // Unknown menu ids are still reported as handled.
                                        default:
                                            return true;
                                    }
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


    private class VGSample3PListComparator
            implements Comparator<DataItem> {
        @Override
        public int compare(DataItem lhs, DataItem rhs) {
            // Plain string order, so "item-name =10" sorts directly after "item-name =1" and
            // before "item-name =2". A null name would throw NullPointerException, but generated
            // names are never null.
            return lhs.name.compareTo(rhs.name);
        }

    }
}
