/*
 * Browses the directory tree under the user-map root folder taken from settings and shows its
 * entries in a single-choice list with actions on each row. onCreate resolves the root and fills
 * the shared mapList through updateListDir. The adapter wraps that same list, so each navigation
 * clears and refills it, then notifies and re-sorts. Each row's image opens a popup menu that can
 * pass the row's file to the add-map dialog, confirm and delete it, or open a directory.
 * lastChoiceDir records the directory on screen so the up button can step to its parent and stop
 * at the root.
 */
package com.caltator.woodphone.patrol.map.addmap;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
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
import com.caltator.woodphone.patrol.dialog.VGAddUserMapDialog;
import com.caltator.woodphone.patrol.map.VGLand;
import com.caltator.woodphone.patrol.map.VGMap;
import com.caltator.woodphone.patrol.map.VGMapWF;
import com.caltator.woodphone.patrol.map.VGSettings;
import com.caltator.woodphone.patrol.util.VGException;
import com.caltator.woodphone.patrol.util.VGUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class VGFileListAndAddingUserMapActivity extends AppCompatActivity {
    static final String TAG = VGFileListAndAddingUserMapActivity.class.toString();
    static volatile long count = 0;
    /**
     * The adapter is built on this very list object, so the list is changed in place with clear
     * and add. Assigning a new list would leave the view showing stale rows.
     */
    private List<FSItem> mapList = new ArrayList<VGFileListAndAddingUserMapActivity.FSItem>();
    private ListView listView;
    private VGFileListAdapter adapter;
    private Menu menuBar;
    private MenuItem openMapMenuItem;
    private VGMap workedMap;
    VGLand land;
    String currentPath = null;
    private String rootPath = null;
    File lastChoiceDir = null;

    private void __job_inspector__() { }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_list);
        try {
             // rootPath must be set before updateListDir and the root and up buttons run, because
             // they all build File objects or compare paths from it.
             rootPath = VGSettings.instance().getUserMapRootDirElseCreateIt();
        } catch ( VGException e ) {
            e.printStackTrace();
            // Without a root directory there is nothing to browse, so the screen closes.
            Toast.makeText(this, "Нет директории для пользовательских карт.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setTitle("Пользовательские карты");
        // initListView must run before updateListDir, which calls adapter.notifyDataSetChanged on
        // the adapter created there.
        initListView();
        updateListDir(new File(rootPath));
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Returns the item at the checked position, or null after a prompt toast when no row is
     * checked. The position indexes mapList directly, which matches the adapter's order because
     * ArrayAdapter.sort reorders that same backing list.
     */
    private FSItem getChoisedMapFromViewList() {
        ListView lvMapList = findViewById(R.id.map_list_map_list);
        int pos = lvMapList.getCheckedItemPosition();
        if (pos == ListView.INVALID_POSITION) {
            Toast.makeText(this, "Выберите карту.....", Toast.LENGTH_SHORT).show();
        } else {
            FSItem item = mapList.get(pos);
            Toast.makeText(this, "Выбрана карта....." + item.name,
                    Toast.LENGTH_SHORT).show();
            return item;
        }
        return null;
    }

    /**
     * Builds ten placeholder items named with the suffixes 1 through 10. Their file stays null and
     * isDir stays 0.
     */
    private List<FSItem> generateTestData() {
        List<FSItem> testList = new ArrayList<FSItem>();
        for (int i = 1; i <= 10; ++i) {
            FSItem item = new FSItem();
            item.name = "name-name" + String.valueOf(i);
            testList.add(item);
        }
        return testList;
    }

    /**
     * Returns the placeholder list. The empty mapsList is returned only if building the
     * placeholders throws.
     */
    private List<FSItem> loadLandAndMapsFromConfig() {
        List<FSItem> mapsList = new ArrayList<FSItem>();
        try {
                return generateTestData();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mapsList;
    }

    /**
     * One row of the listing. isDir is 1 for a directory and 0 otherwise. name is set only for
     * directories and regular files.
     */
    class FSItem {
        public File file;
        public int isDir;
        public String name;
    }

    private void initListView() {
        listView = findViewById(R.id.fsitem_list_map_list);
        // Single choice mode is what lets getCheckedItemPosition report exactly one checked row.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        adapter = new VGFileListAdapter(mapList);

        // At this point mapList is still empty. Real entries are sorted again at the end of
        // updateListDir.
        adapter.sort();
        listView.setAdapter(adapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        });
        ColorDrawable divcolor = new ColorDrawable(getResources().getColor(R.color.routelist_divider));
        listView.setDivider(divcolor);
        listView.setDividerHeight(2);
    }

    private void _____MENU_______() { }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.file_list_menu, menu);
        menuBar = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return true;
    }

    protected void menuAddUserMap (File file) {
        FragmentManager fm = getFragmentManager();
        // создаем диалог
        VGAddUserMapDialog addUserMapDialog = new VGAddUserMapDialog();
        // передаем в нашей фрагмент, который создали выше
        addUserMapDialog.setDialogData(getApplicationContext(), file);

        // стиль диалога
        addUserMapDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog);
        // показываем диалог
        addUserMapDialog.show(fm, "fragment_edit_name");
    }

    /**
     * Returns false only when getChoicedLand throws VGException. It returns true both for a null
     * item and once the dialog is shown. The actual deletion waits for the positive button, and
     * afterwards the listing reloads from the root, not from the directory that was open.
     */
    private boolean menuDeleteFileOrDir(FSItem choisedMap) {
        try {
            land = VGMapWF.instance().getChoicedLand();
            if ( choisedMap == null )
                return true;
            String message = "Вы собираетесь удалить файл или директорию:\n" + choisedMap.name +
                    ".\nЕсли у Вас есть карты, связанные с этим файлом или директорией, то они НЕ БУДУТ показываться. " +
                    "Не забудьте удалить соотвенствующую карту.";
            String buttonDelete = "Удалить";
            String buttonCancel = "Отмена";
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("Удаление файла или директории");  // заголовок
            ad.setMessage(message); // сообщение
            ad.setPositiveButton(buttonDelete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    try {
                        if ( choisedMap.file != null && choisedMap.file.exists() )
                            VGUtils.deleteFileOrDirectory(choisedMap.file);

                        updateListDir(new File(rootPath));
                    } catch ( Exception ex ) {
                        ex.printStackTrace();
                    }
                }
            });
            // Inside the anonymous listeners, this refers to the listener, so the activity is
            // captured here to serve as the Toast context.
            final VGFileListAndAddingUserMapActivity activity = this;
            ad.setNegativeButton(buttonCancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                        Toast.makeText(activity, "Удаление отменено.",
                                Toast.LENGTH_SHORT).show();
                }
            });

            // Being cancelable lets the back key or an outside touch dismiss the dialog; that path
            // goes to onCancel, not to the negative button.
            ad.setCancelable(true);
            ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                        Toast.makeText(activity, "Вы ничего не выбрали.",
                                Toast.LENGTH_LONG).show();
                }
            });

            ad.show();
        } catch (VGException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Starts a new instance of this same activity on top of the current one.
     */
    boolean runAddingUserMapActivity() {
        Intent intent = new Intent(VGFileListAndAddingUserMapActivity.this,
                VGFileListAndAddingUserMapActivity.class);
        startActivity(intent);
        return true;
    }

    /**
     * Example: a directory holding the file b.map, the folder a and the file c.txt yields rows
     * with isDir 0, 1, 0. After sorting they read b.map, c.txt, a. listFiles returns null when dir
     * is not a readable directory; in that case the list is left empty.
     */
    private void updateListDir(File dir) {
        lastChoiceDir = dir;
        mapList.clear();
        File[] files = dir.listFiles();
        if ( files == null ) {
            mapList.clear();
            adapter.notifyDataSetChanged();
            return;
        }
        for ( File file : files ) {
            FSItem fsItem = new FSItem();
            fsItem.file = file;
            if ( file.isDirectory() ) {
                fsItem.isDir = 1;
                fsItem.name = file.getName();
            } else if (file.isFile() ) {
                fsItem.isDir = 0;
                fsItem.name = file.getName();
            }
            mapList.add(fsItem);
        }
        adapter.notifyDataSetChanged();
        // ArrayAdapter.sort notifies observers again by default, so the view shows the sorted
        // order.
        adapter.sort();
    }

    public void onClickGotoMapRoot(View view) {
        updateListDir(new File(rootPath));
    }

    /**
     * The comparison uses the canonical path of the current directory and ignores case. For
     * example, from root/sub the parent root is shown, and at root itself only the toast appears.
     * Catching Throwable also covers the IOException that getCanonicalPath can throw.
     */
    public void onClickGotoUpDir(View view) {
        try {
            if (lastChoiceDir == null || lastChoiceDir.getCanonicalPath().equalsIgnoreCase(rootPath)) {
                Toast.makeText(this, "Это директория для карт. Выше навигации нет.", Toast.LENGTH_SHORT).show();
                return;
            }
            updateListDir(lastChoiceDir.getParentFile());
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    public void onClickCloseAddingMap(View view) {
        finish();
    }

    /**
     * The resource id passed to the superclass is 0 because getView inflates its own row layout
     * instead of relying on ArrayAdapter's default views.
     */
    private class VGFileListAdapter extends ArrayAdapter<FSItem> {
        public VGFileListAdapter(List<FSItem> items) {
            super(VGFileListAndAddingUserMapActivity.this, 0, items);
        }

        public void sort() {
            super.sort(new VGFileListComparator());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row view is reused as is; only a new row is inflated.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_file_item, null);
            }
            // The row's item is looked up again by position when a menu entry is chosen, not when
            // the row is bound. It therefore reflects mapList as it is at click time.
            final int pos = position;
            final FSItem fsItem = getItem(position);
            TextView itemName = convertView.findViewById(R.id.fsitem_map_name);
            itemName.setText(fsItem.name);

            ImageView imageView = convertView.findViewById(R.id.fsitem_image);
            imageView.setVisibility(View.VISIBLE);
            if ( fsItem.isDir == 1 ) {
                imageView.setImageResource(R.drawable.ic_folder_white_24dp);
            } else {
                imageView.setImageResource(R.drawable.ic_cloud_queue_white_24dp);
            }

            // Each bind installs a fresh listener, which replaces the one left from an earlier use
            // of a recycled view.
            ImageView imageClick = convertView.findViewById(R.id.row_click_imageView1);
            try {
                imageClick.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.row_click_imageView1) {
                            //create the popup menu for the row
                            PopupMenu popup = new PopupMenu(getApplicationContext(), v);
                            //inflate our popup menu
                            popup.getMenuInflater().inflate(R.menu.file_item_menu, popup.getMenu());
                            // The listener is attached after show(), but it is read only when an
                            // entry is clicked, so the order makes no difference.
                            popup.show();
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    switch (menuItem.getItemId()) {
                                        case R.id.file_item_menu_choise_asmap:
                                            FSItem choisedFSItem = getItem(pos);
                                            // Rows from updateListDir always carry a file. The
                                            // null check returns early for items built without
                                            // one.
                                            if (choisedFSItem.file == null)
                                                   return true;
                                            menuAddUserMap(choisedFSItem.file);
                                            break;
                                        case R.id.file_item_menu_delete:
                                            FSItem forDeleteFSItem = getItem(pos);
                                            Toast.makeText(getApplicationContext(), " Delete file or directory : " + pos, Toast.LENGTH_SHORT).show();
                                            menuDeleteFileOrDir(forDeleteFSItem);
                                            break;
                                        case R.id.file_item_menu_goto:
                                            FSItem dirFSItem = getItem(pos);
                                            // Only directories are entered, and the listing then
                                            // changes in place. For a plain file a toast is shown
                                            // and the listing stays as it is.
                                            if ( dirFSItem.file.isDirectory() ) {
                                                updateListDir(dirFSItem.file);
                                            } else {
                                                Toast.makeText(getApplicationContext(), "Переход только для директории", Toast.LENGTH_SHORT).show();
                                            }
                                            break;
                                    }
                                    return true;
                                }
                            });
                        }
                    }
                });
            }catch(Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    // files before directories, each group ordered by name
    private class VGFileListComparator implements Comparator<FSItem>
    {
        /**
         * Example: a file (isDir 0) against a directory (isDir 1) returns -1, so the file comes
         * first. Names are compared with String.compareTo, which is case-sensitive, so "B" sorts
         * before "a".
         */
        public int compare(FSItem lhs, FSItem rhs) {
            if ( lhs.isDir == rhs.isDir ) {
                return lhs.name.compareTo(rhs.name);
            }
            if (lhs.isDir > rhs.isDir)
                return +1;
            else
                return -1;
        }
    }
}
