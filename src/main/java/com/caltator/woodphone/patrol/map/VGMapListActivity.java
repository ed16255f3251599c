/*
 * Lists the maps of the currently chosen land and lets the user download one from the server,
 * pause or cancel that download, open a fully loaded map, delete one, or switch to adding a user
 * map. The single-choice ListView shows mapList through an inner ArrayAdapter that sorts the list
 * by source and then by name. startMapLoading records workedMap in the application as the map
 * loading from the server and hands the download to an IVGJobInspector. That inspector's GUI
 * callback moves the progress bar and, once the job is done, stores the map status, saves all
 * lands and rebuilds the list. onPause interrupts a running download and onResume restarts it from
 * the map kept in the application; Bluetooth is disabled while a download starts and re-enabled on
 * interrupt and on destroy.
 */
package com.caltator.woodphone.patrol.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.VGPatrolApplication;
import com.caltator.woodphone.patrol.activity.VGMapsforgeActivity;
import com.caltator.woodphone.patrol.bluetooth2.VGBLEController2;
import com.caltator.woodphone.patrol.map.addmap.VGFileListAndAddingUserMapActivity;
import com.caltator.woodphone.patrol.util.VGException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class VGMapListActivity extends AppCompatActivity {
    static final String TAG = VGMapListActivity.class.getSimpleName();
    static volatile long count = 0;

    /**
     * Backing list of the adapter; every refresh clears and refills this same list object and then
     * notifies the adapter, so the adapter never has to be recreated.
     */
    private List<VGMap> mapList = new ArrayList<>();
    private VGMapListAdapter adapter;
    private ListView mapListLV;
    /**
     * Set as a side effect of loadLandAndMapsFromConfig, menuOpenMap and menuDeleteMap, each time
     * from the land currently chosen in VGMapWF.
     */
    VGLand land;
    private ProgressBar progressBar;
    private Menu menuBar;
    private MenuItem openMapMenuItem;
    private IVGJobInspector jobInspector;
    private Button butGoLoadMap;
    private TextView status;
    /**
     * Map of the current or last download; startMapLoading sets it, while pause, cancel and the
     * done handler read it and do nothing before it is set.
     */
    private VGMap workedMap;

    private void __job_inspector__() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_list);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        status = findViewById(R.id.map_list_status);
        // Must run before the land name is shown below, because loading the maps is what assigns
        // land.
        List<VGMap> maps = loadLandAndMapsFromConfig();
        mapList.clear();
        mapList.addAll(maps);
        this.setTitle("Карты");
        TextView landInfoTV = findViewById(R.id.map_list_land_info);
        landInfoTV.setText(land.getLandName());
        progressBar = findViewById(R.id.map_list_progress_bar);
        // Progress values from the download job are treated as percentages from 0 to 100.
        progressBar.setMax(100);
        initMapListListView();

        // A single inspector is created per activity, and every startMapLoading call starts this
        // same instance.
        this.jobInspector = new AVGJobInspector(VGMapListActivity.this) {
            // Holds the latest value passed to setProgressInJobThread until showProgressInGUI
            // reads it; being atomic, it can be written and read from different threads.
            AtomicInteger progressCounter = new AtomicInteger(0);

            @Override
            public void setProgressInJobThread(Integer value) {
                this.progressCounter.set(value);
            }

            @Override
            public void interruptJobThread() {
                super.interruptJobThread();
                // Turns back on the Bluetooth that startMapLoading switched off before
                // downloading.
                VGBLEController2.instanceWithoutCreate().enableBT();
            }

            @Override
            public void showProgressInGUI() {
                String out = progressCounter.toString();
                progressBar.setProgress(progressCounter.get());
                Log.d("->", out);
                // Only a finished job updates the buttons, map status and list; earlier calls just
                // move the progress bar.
                if (this.getStatus() == STATUS_DONE) {
                    processingStatusDone();
                }
            }

            private void processingStatusDone() {

                butGoLoadMap.setEnabled(true);
                openMapMenuItem.setEnabled(true);
                VGMapListActivity.this.status.setText("Загрузка карты: " +
                        workedMap.getMapName() + " завершена.");
                // Re-fetched by code from the chosen land, so the status is set on the instance
                // that saveAllLands writes rather than on a stale copy.
                workedMap = getMapFromListAdapter(workedMap);
                int jobResult = this.getJobResult();
                // COMPLETE also clears the application's loading map so onResume will not restart
                // it; PAUSE keeps it, so the download resumes on the next onResume; any other
                // result marks the map ERROR.
                if (jobResult == JOBRESULT_COMPLETE) {
                    workedMap.setStatus(VGMap.COMPLETE);
                    VGPatrolApplication.instance().setLoadingFromServerMap(null);
                } else if (jobResult == JOBRESULT_PAUSE) {
                    workedMap.setStatus(VGMap.PAUSE);
                } else {
                    workedMap.setStatus(VGMap.ERROR);
                }
                // Saves the new status first, then rebuilds and re-sorts mapList so the row shows
                // the new status.
                VGMapWF.instance().saveAllLands(true);
                mapList.clear();
                mapList.addAll(loadLandAndMapsFromConfig());
                adapter.sort();
                adapter.notifyDataSetChanged();
                mapListLV.invalidateViews();
                mapListLV.refreshDrawableState();
                this.destroy();
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaves Bluetooth enabled whatever state a download left it in.
        VGBLEController2.instanceWithoutCreate().enableBT();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Looked up here rather than in onCreate; startMapLoading and the done handler both use
        // it.
        butGoLoadMap = findViewById(R.id.map_list_go_load);
        // The application keeps this map across the activity's lifecycle: it is set on start and
        // cleared on completion or by the pause and cancel buttons. A map still set here means a
        // download was interrupted only by onPause, so it is restarted.
        VGMap savedLoadingMap = VGPatrolApplication.instance().getLoadingFromServerMap();
        if (savedLoadingMap != null) {
            VGMap adapterMap = getMapFromListAdapter(savedLoadingMap);
            if(adapterMap != null) {
                this.startMapLoading(adapterMap);
            }
        }


    }
    @Override
    protected void onPause() {
        super.onPause();
        // Unlike the pause and cancel buttons, this does not clear the application's loading map,
        // which lets onResume continue the download later.
        if (VGPatrolApplication.instance().getLoadingFromServerMap() != null) {
            this.pauseMapLoading();
        }



    }




    /**
     * ArrayAdapter.sort reorders the list it was given, which is mapList, so the checked position
     * indexes mapList directly. Returns null and shows a toast when no row is checked.
     */
    private VGMap getChoisedMapFromViewList() {
        ListView lvMapList = findViewById(R.id.map_list_map_list);
        int choisedMapPosition = lvMapList.getCheckedItemPosition();
        if (choisedMapPosition == ListView.INVALID_POSITION) {
            Toast.makeText(this,"Выберите карту.....", Toast.LENGTH_SHORT).show();
            return null;
        }
        VGMap choisedMap = mapList.get(choisedMapPosition);
        Toast.makeText(this,"Выбрана карта....." + choisedMap.getMapName(), Toast.LENGTH_SHORT).show();

        return choisedMap;
    }

    /**
     * Resolves the map by code in the currently chosen land. Returns null for null input, for an
     * unknown code, or when VGMapWF throws VGException.
     */
    private VGMap getMapFromListAdapter(VGMap mapInfo) {
        if (mapInfo == null)
            return null;
        VGMap map = null;
        try {
            map = VGMapWF.instance().getChoicedLand().getMapByCode(mapInfo.getMapCode());

        } catch (VGException e) {
            e.printStackTrace();
            map = null;
        }

        return map;
    }

    public void onClickGo(View view) {

        VGMap choisedMap = getChoisedMapFromViewList();
        if (choisedMap == null)
            return;
        startMapLoading(choisedMap);

    }

    /**
     * Clearing the remembered map first keeps onResume from restarting a download the user paused.
     */
    public void onClickPause(View view) {
        VGPatrolApplication.instance().setLoadingFromServerMap(null);
        this.pauseMapLoading();

    }



    /**
     * Clears the remembered map as pause does, so a cancelled download is not restarted by
     * onResume.
     */
    public void onClickCancel(View view) {
        VGPatrolApplication.instance().setLoadingFromServerMap(null);
        this.cancelMapLoading();

        }

    private List<VGMap> generateTestData() {
        List<VGMap> testList = new ArrayList<VGMap>();
        for (int i = 1; i <= 10; i++) {
            VGMap map = new VGMap(
                    "mapCode-" + i, "RU", String.valueOf(i * 10), "url",
            "fileName-" + i, "mapName-" + i, 1);
            testList.add(map);


        }
        return testList;
    }


    /**
     * Any exception is printed and yields an empty list; land then keeps its previous value if
     * getChoicedLand itself failed. The order follows the land's map collection, and the adapter
     * sorts it afterwards.
     */
    private List<VGMap> loadLandAndMapsFromConfig() {
        List<VGMap> mapsList = new ArrayList<VGMap>();
        try {
            land = VGMapWF.instance().getChoicedLand();

            Collection<VGMap> maps = land.getMaps().values();
            for (VGMap map: maps) {
                mapsList.add(map);

            }



        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mapsList;
    }

    private void initMapListListView() {
        mapListLV = findViewById(R.id.map_list_map_list);
        // Single-choice mode is what makes getCheckedItemPosition return the selected row.
        mapListLV.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        adapter = new VGMapListAdapter(mapList);
        adapter.sort();
        mapListLV.setAdapter(adapter);
        mapListLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });


        ColorDrawable divcolor = new ColorDrawable(VGMapListActivity.this.getResources().getColor(R.color.routelist_divider));
        mapListLV.setDivider(divcolor);
        // The divider height is in pixels, so on dense screens two pixels is thin.
        mapListLV.setDividerHeight(2);

    }









    private void __map_loading_wf__() {

    }

    /**
     * Order: internet check, Bluetooth off, map looked up by code in the LAND_RUS land, map
     * remembered in the application, inspector started, download requested. Any exception is
     * printed, and then the status text and buttons stay as they were.
     */
    private void startMapLoading(VGMap choisedMap) {
        if(choisedMap == null)
            return;

        VGAndroidUtils androidUtils = new VGAndroidUtils (this.getApplicationContext());
        if(!androidUtils.isInternetConnection()) {
            Toast.makeText(this, "Интернет недоступен. Загрузка карт невозможна.", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            VGBLEController2.instanceWithoutCreate().disableBT();
            VGLand landRus = VGMapWF.instance().getLandByCode(VGMapConfigFile.LAND_RUS);
            String mapCode = choisedMap.getMapCode();
            workedMap = landRus.getMapByCode(mapCode);
            if (workedMap != null)
                VGPatrolApplication.instance().setLoadingFromServerMap(workedMap);

            this.jobInspector.start();
            VGMapWF.instance().downloadMapFromServer(workedMap, jobInspector);
            status.setText("Идет загрузка карты: " +
            choisedMap.getMapName());
            // Loading and opening are blocked until the inspector's done handler enables both
            // again.
            butGoLoadMap.setEnabled(false);
            openMapMenuItem.setEnabled(false);

            Toast.makeText(this, "Загрузка стартовала...", Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            ex.printStackTrace();

        }


    }

    private void pauseMapLoading() {
        // Pause and cancel run the same interrupt and differ only in the status text. Before
        // startMapLoading has set workedMap there is nothing to stop.
        if (workedMap == null)
            return;
        status.setText("Загрузка карты: " +
                workedMap.getMapName() + " приостановлена.");
        jobInspector.interruptJobThread();

    }

    private void cancelMapLoading() {
        if (workedMap == null)
            return;
        status.setText("Загрузка карты: " +
                workedMap.getMapName() + " отменена.");
        jobInspector.interruptJobThread();

    }

    private void _____MENU_______() {
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_list_menu, menu);
        this.menuBar = menu;
        this.openMapMenuItem = menu.findItem(R.id.map_list_open_map);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.map_list_open_map:
                return menuOpenMap();

            case R.id.map_list_delete_map:
                return menuDeleteMap();

            case R.id.map_list_add_user_map:
                return runAddingUserMapActivity();

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Opens the checked map only if its country code matches the chosen land (case-insensitive)
     * and its status is COMPLETE. Returns false only when VGException is caught; otherwise true,
     * even when nothing was checked.
     */
    private boolean menuOpenMap() {
        try {
            land = VGMapWF.instance().getChoicedLand();
            VGMap choisedMap = getChoisedMapFromViewList();
            if (choisedMap == null) {
                return true;
            }

            if (!choisedMap.getCountryCode().equalsIgnoreCase(land.getCode())) {
                throw new VGException("!choisedMap.getCountryCode().equalsIgnoreCase(this.land.getCode())");
            }

            if (choisedMap.getStatus() != VGMap.COMPLETE) {
                String err = "Выбранная карта: " +
                choisedMap.getMapName() + " не загружена. Открытие возможно только после полной загрузки";
                Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                return true;
            }


            VGSettings.instance().setCurLand(land.getCode());
            VGSettings.instance().setCurMapCode(choisedMap.getMapCode());
            // Resets the stored last position to 0,0 and clears lastPointWhereI before the
            // settings are saved.
            VGSettings.instance().setLast_LatLong(0.0, 0.0);
            VGPatrolApplication.lastPointWhereI = null;
            VGSettings.instance().saveSettings();
            VGSettings.instance().loadSettings();

            Intent intent = new Intent(this, VGMapsforgeActivity.class);
            // The map screen that started this list for a result gets RESULT_OK and reloads the
            // map itself; otherwise a map screen is started.
            this.setResult(RESULT_OK);
            if (this.getCallingActivity() == null) this.startActivity(intent);
            this.finish();

            return true;
        } catch (VGException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Asks for confirmation first; the returned true only means the dialog was shown, and the
     * deletion happens later in the positive-button listener.
     */
    private boolean menuDeleteMap() {

        try {

            land = VGMapWF.instance().getChoicedLand();
            final VGMap choisedMap = getChoisedMapFromViewList();
            if (choisedMap == null) {
                return true;
            }

            if (!choisedMap.getCountryCode().equalsIgnoreCase(land.getCode())) {
                throw new VGException("!choisedMap.getCountryCode().equalsIgnoreCase(this.land.getCode())");
            }

            final VGMapListActivity activity = this;
            String message = "Вы собираетесь удалить карту:\n "
                    + "\"" + choisedMap.getMapName() + "\"\n" +
                            "В дальнейшем если Вам будет нужна эта карта Вы сможете повторно " +
            "загрузить карту с сервера  или добавить вручную. Директории и файлы пользовательской карты останутся. " +
                            "Для их удаления зайдите в меню \"Пользовательские карты.\"";
            String buttonDelete = "Удалить";
            String buttonCancel = "Отмена";
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("Удаление карты с телефона");
            ad.setMessage(message);

            ad.setPositiveButton(buttonDelete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    try {
                        VGLand landRus = VGMapWF.instance().getLandByCode(VGMapConfigFile.LAND_RUS);
                        // A local map, so that a running download keeps its own workedMap.
                        VGMap workedMap = landRus.getMapByCode(choisedMap.getMapCode());
                        String mapSrc = workedMap.getMapSrc();

                        // Server maps lose their file and go back to ON_SERVER, with the status
                        // saved even if the file delete fails. Maps of source MAPSRC_LOCAL_FILEDIR
                        // go through deleteUserMap. Any other source is left unchanged, and only
                        // the list is refreshed.
                        if (mapSrc.equalsIgnoreCase(VGMap.MAPSRC_SERVER)) {
                            File fullMapFile = workedMap.getFullMapFile();
                            boolean deleteResult = fullMapFile.delete();
                            if (deleteResult) {
                                Toast.makeText(activity, "Карта: \n" + choisedMap.getMapName()
                                        + ".\n Удалена успешно.", Toast.LENGTH_LONG).show();
                            }
                            workedMap.setStatus(VGMap.ON_SERVER);
                            VGMapWF.instance().saveAllLands(true);
                        } else if (mapSrc.equalsIgnoreCase(VGMap.MAPSRC_LOCAL_FILEDIR)) {
                            VGMapWF.instance().deleteUserMap(workedMap);

                        }

                        // Same refresh as after a download: refill mapList from the land, re-sort
                        // and redraw.
                        mapList.clear();
                        mapList.addAll(loadLandAndMapsFromConfig());
                        adapter.sort();
                        adapter.notifyDataSetChanged();
                        mapListLV.invalidateViews();
                        mapListLV.refreshDrawableState();

                    } catch (VGException ex) {
                        ex.printStackTrace();
                    }
                }
            });
            ad.setNegativeButton(buttonCancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    Toast.makeText(activity, "Удаление карты отменено.", Toast.LENGTH_SHORT).show();
                }
            });
            ad.setCancelable(true);
            ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Toast.makeText(activity, "Вы ничего не выбрали.",
                            Toast.LENGTH_LONG).show();
                }
            });
            ad.show();
            return true;
        } catch (VGException ex) {
            ex.printStackTrace();

        }
        return false;
    }

    /**
     * Starts the user-map screen and finishes this list; returning true marks the menu event as
     * handled.
     */
    boolean runAddingUserMapActivity() {
        Intent intent = new Intent(this, VGFileListAndAddingUserMapActivity.class);
        this.startActivity(intent);
        this.finish();
        return true;
    }

    private class VGMapListAdapter extends ArrayAdapter<VGMap> {
        public VGMapListAdapter(List<VGMap> maps) {
            // The layout id is 0 because getView inflates its own row layout.
            super(VGMapListActivity.this, 0, maps);
        }

        public void sort() {
           super.sort(new VGMapListComparator());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are inflated only when there is no recycled view to reuse.
            if (convertView == null) {
                convertView = VGMapListActivity.this.getLayoutInflater().inflate(R.layout.list_item_map_item, null);
            }

            VGMap activeMap = null;
            try {
                // The currently chosen map is marked with the image; codes are compared
                // case-insensitively, and no row is marked if the lookup throws.
                activeMap = VGMapWF.instance().getChoicedMap();
            } catch (VGException e) {
                e.printStackTrace();
            }
            VGMap map = getItem(position);
            ImageView imageView = convertView.findViewById(R.id.map_item_image);
            if ((activeMap != null) && activeMap.getMapCode().equalsIgnoreCase(map.getMapCode())) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }

            TextView mapNameTextView = convertView.findViewById(R.id.map_item_map_name);
            TextView mapStatusTextView = convertView.findViewById(R.id.map_item_download_status);
            TextView mapSizeTextView = convertView.findViewById(R.id.map_item_download_size);
            TextView userOrServerTextView = convertView.findViewById(R.id.map_item_user_or_server);
            String mapInfo = null;
            mapInfo = map.getMapName();
            // position + 1 is integer addition before the string joins, so position 2 shows "3) "
            // followed by the name.
            mapNameTextView.setText(position + 1 + ") " + mapInfo);
            String statusAsLabel = map.getStatusAsLabel();
            mapStatusTextView.setText("Статус: " + statusAsLabel );
            String mapType = map.getMapType();
            String sizeInMb = map.getSizeInMb();
            mapSizeTextView.setText("Размер: " + sizeInMb );

            userOrServerTextView.setText(map.getMapInfo());

            return convertView;
        }
    }
    /**
     * Orders first by map source and then by map name, both with case-sensitive String.compareTo.
     * Two maps with the same source, named "B" and "A", end up with "A" first. Maps from different
     * sources are grouped by their source strings.
     */
    private class VGMapListComparator implements Comparator<VGMap> {
        @Override
        public int compare(VGMap lhs, VGMap rhs) {
            int firstCompare = lhs.getMapSrc().compareTo(rhs.getMapSrc());
            if (firstCompare != 0)
                return firstCompare;
            return lhs.getMapName().compareTo(rhs.getMapName());
        }
    }
}
