/*
 * Lists the stored patrol routes in a single-choice ListView and applies options-menu actions to
 * the checked route: show it on the map, make it active, delete it, create a new active route, or
 * open the marks list. initList reloads routeList from the database cursor and binds it through
 * the inner adapter. The menu handler and the dialog callbacks read the checked position from the
 * ListView and use it as an index into routeList, so that list must keep the adapter's item order.
 * Changes to the active or displayed route go through the VGPatrolApplication singleton, which
 * also holds the map configuration.
 */
package com.caltator.woodphone.patrol.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.VGPatrolApplication;
import com.caltator.woodphone.patrol.VGWorkRoute;
import com.caltator.woodphone.patrol.activity.routemarks.VGMarkListActivityV2;
import com.caltator.woodphone.patrol.db.VGDBHelper;
import com.caltator.woodphone.patrol.db.VGStorage;
import com.caltator.woodphone.patrol.db.model.VGTRoutes;
import com.caltator.woodphone.patrol.map.VGMapConfig;
import com.caltator.woodphone.patrol.util.VGUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class VGRouteListActivity extends AppCompatActivity {
	/**
	 * Replaced on every initList call, and the adapter is built over this same list object, so
	 * ListView positions index straight into it.
	 */
	private ArrayList<VGTRoutes> routeList = new ArrayList<VGTRoutes>();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        // Returning true makes the inflated route_list_menu items visible.
        inflater.inflate(R.menu.route_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// The checked position is read once before the switch. When nothing is checked
		// (INVALID_POSITION), route stays null and isChecked is false. The show, set-active and
		// delete branches then stop with a toast before they touch route.
		ListView lvRouteList = findViewById(R.id.listview_route_list);
		VGTRoutes route = null;
		boolean isChecked = true;
		int checkedItemPosition = lvRouteList.getCheckedItemPosition();
		if(checkedItemPosition == ListView.INVALID_POSITION) {
			isChecked = false;
		} else {
			route = routeList.get(checkedItemPosition);
		}

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.mi_routelist_show:
                if (!isChecked) {
                    Toast.makeText(getApplicationContext(), "Выберете маршрут для обработки", Toast.LENGTH_SHORT).show();
                    return super.onOptionsItemSelected(item);
                }
                Toast.makeText(getApplicationContext(), "Показать маршрут на карте", Toast.LENGTH_SHORT).show();
                showRouteInMap();
                break;
            case R.id.mi_routelist_marks_list:
                Intent intentShowMarks = new Intent(VGRouteListActivity.this,
                        VGMarkListActivityV2.class);
                startActivity(intentShowMarks);
                // The list screen closes after starting the marks list, so going back from there
                // does not return here.
                finish();
                break;
            case R.id.mi_routelist_new:
                Toast.makeText(getApplicationContext(), "Создать новый маршрут", Toast.LENGTH_SHORT).show();
                // Creating a route ignores the selection. The route is flagged current, named by
                // VGUtils.generateRouteName and stamped with the current time in epoch
                // milliseconds. The stored route that makeActiveRoute returns is wrapped for
                // real-time map display, and initList reloads the list so the new route appears.
                route = new VGTRoutes();
                route.setIsCurrent(1);
                route.setDescription(VGUtils.generateRouteName());
                route.setStartData(Calendar.getInstance().getTime().getTime());
                VGTRoutes dbActRoute = VGPatrolApplication.instance().makeActiveRoute(route);
                VGWorkRoute vgWorkRoute = new VGWorkRoute(dbActRoute);
                vgWorkRoute.setRealTimeShowInMap(true);
                VGPatrolApplication.instance().setMapRoute(vgWorkRoute);
                initList();
                break;
            case R.id.mi_routelist_set_active:
                if (!isChecked) {
                    Toast.makeText(getApplicationContext(), "Выберете маршрут для обработки", Toast.LENGTH_SHORT).show();
                    return super.onOptionsItemSelected(item);
                }
                // The confirm button calls activateRoute, which reads the checked position again
                // when the button is pressed. Because the dialog is not cancelable, only its two
                // buttons can close it.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle("Сдеалать маршрут текущим");
                alertDialogBuilder
                        .setMessage("Вы собираетесь сделать активным маршрут: \n" +
                                route.getDescription())
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton("Активировать", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                activateRoute();
                            }
                        })
                        .setNegativeButton("Отменить", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                break;
            case R.id.mi_routelist_delete:
                if (!isChecked) {
                    Toast.makeText(getApplicationContext(), "Выберете маршрут для обработки", Toast.LENGTH_SHORT).show();
                    return super.onOptionsItemSelected(item);
                }
                // Built the same way as the activation dialog. Confirming calls deleteRoute, which
                // again reads the checked position when the button is pressed.
                AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(this);
                deleteDialogBuilder.setTitle("Подтверждение Удаления маршрута");
                deleteDialogBuilder
                        .setMessage("Вы собираетесь удалить маршрут: \n" +
                                route.getDescription())
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                deleteRoute();
                            }
                        })
                        .setNegativeButton("Отменить", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog deleteDialog = deleteDialogBuilder.create();
                deleteDialog.show();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initList, because initList looks up the ListView by id.
        setContentView(R.layout.route_list_layout);
        setTitle("Список маршрутов");

        initList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    /**
     * Marks the checked route active through the application and shows the stored route's id and
     * description. It then rebuilds the list so the active marker and image move to that row.
     */
    void activateRoute() {
		ListView lvRouteList = findViewById(R.id.listview_route_list);
		int checkedItemPosition = lvRouteList.getCheckedItemPosition();
		if(checkedItemPosition == ListView.INVALID_POSITION) {
            Toast.makeText(this, "Выберите маршрут.....", Toast.LENGTH_SHORT).show();
            return;
        }

        VGTRoutes route = routeList.get(checkedItemPosition);
        VGTRoutes dbActRoute = VGPatrolApplication.instance().makeActiveRoute(route);

        Toast.makeText(this, "Выбран новый активный маршрут id = " + dbActRoute.get_id() +
                ";  name = " + dbActRoute.getDescription(),
                Toast.LENGTH_SHORT).show();

        initList();
    }

    void deleteRoute() {
		ListView lvRouteList = findViewById(R.id.listview_route_list);
		int checkedItemPosition = lvRouteList.getCheckedItemPosition();
		if(checkedItemPosition == ListView.INVALID_POSITION) {
			Toast.makeText(this, "Выберите маршрут.....", Toast.LENGTH_SHORT).show();
            return;
        }

		VGTRoutes route = routeList.get(checkedItemPosition);
        // The route is deleted by id first. The isCurrent check below uses the flag loaded with
        // the list, not a fresh database read.
        VGDBHelper dbHelper = VGStorage.getInstance().getDbHelper();
        dbHelper.deleteRoute(route.get_id());
        // A deleted current route is let go as the map's "close route" does, so no new positions go to it.
        if (route.getIsCurrent() == 1) {
            VGPatrolApplication.instance().closeActiveRoute();
            VGPatrolApplication.instance().setMapRoute(null);
        }

		//Обновить список
		initList();
	}

	/**
	 * Wraps the checked route for map display, starting with real-time display off. If the route
	 * turns out to be active, real-time display is switched on. The three map settings are set to
	 * true in both branches, so only the real-time flag depends on whether the route is active.
	 * The map activity is then started and this screen finishes.
	 */
	void showRouteInMap() {
		ListView lvRouteList = findViewById(R.id.listview_route_list);
		int checkedItemPosition = lvRouteList.getCheckedItemPosition();
		if(checkedItemPosition == ListView.INVALID_POSITION) {
			Toast.makeText(this, "Выберите маршрут.....", Toast.LENGTH_SHORT).show();
            return;
        }

        VGTRoutes route = routeList.get(checkedItemPosition);
        VGWorkRoute vgWorkRoute = new VGWorkRoute(route);
        vgWorkRoute.setRealTimeShowInMap(false);
        VGPatrolApplication.instance().setMapRoute(vgWorkRoute);
        Toast.makeText(this, "На карте будет показан маршрут id =" + route.get_id() + "; name= " +
                route.getDescription(), Toast.LENGTH_SHORT).show();
        VGMapConfig mapConfig = VGPatrolApplication.instance().getMapConfig();
        // isActive is evaluated on the wrapper built from the list row loaded from the database.
        if(vgWorkRoute.isActive()) {
            //Если показываемый маршрут является основным, то
            // режим должен быть непрерывным.
            mapConfig.setAscDirection(true);
            mapConfig.setAutoScrolling(true);
            mapConfig.setResetShowTime(true);
            vgWorkRoute.setRealTimeShowInMap(true);
        } else {
            mapConfig.setAscDirection(true);
            mapConfig.setAutoScrolling(true);
            mapConfig.setResetShowTime(true);
        }
        mapConfig.setAscDirection(true);
        Intent intentShowTrackInMap = new Intent(VGRouteListActivity.this, VGMapsforgeActivity.class);
        startActivity(intentShowTrackInMap);
        finish();
    }




    /**
     * Rebuilds the whole list from the database on every call, with a fresh adapter over the new
     * routeList. The create, activate and delete actions call it after changing data, so the rows
     * and active markers stay in step with storage.
     */
    private void initList() {
        ListView lvRouteList = findViewById(R.id.listview_route_list);
        lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        this.routeList = selectRoutesFromDB();

        // The adapter wraps routeList itself rather than a copy, so row positions equal routeList
        // indexes.
        VGRouteListAdapter adapter = new VGRouteListAdapter(routeList);
        lvRouteList.setAdapter(adapter);

        //сихронизируем с исходным списком
        adapter.notifyDataSetChanged();

        lvRouteList.invalidateViews();
        lvRouteList.refreshDrawableState();

        // Клик по элементу ничего не делает, выбор задаётся режимом списка
        lvRouteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("rawtypes")
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
            }
        });
        // The divider color comes from the routelist_divider resource. setDividerHeight takes
        // pixels, so rows are separated by a 2-pixel line.
        ColorDrawable divcolor = new ColorDrawable(getResources().getColor(R.color.routelist_divider));
        lvRouteList.setDivider(divcolor);
        lvRouteList.setDividerHeight(2);
    }

    /**
     * Collects every row the route cursor returns, in cursor order, as VGTRoutes objects. The
     * finally block closes the cursor even if reading a row throws.
     */
    private ArrayList<VGTRoutes> selectRoutesFromDB() {

        ArrayList<VGTRoutes> routeList = new ArrayList<VGTRoutes>();
        VGDBHelper.VGRoutesCursor cursor = VGStorage.getInstance().getDbHelper().queryRoutes(null);
        try {
            // With zero rows the loop is skipped and an empty list is returned, which leaves the
            // ListView empty.
            if(cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    VGTRoutes route = cursor.getRoute();
                    routeList.add(route);
                }
            }
        } finally {
            cursor.close();
        }
        return routeList;
    }

    /**
     * Passes 0 as the layout resource because getView always inflates list_item_route itself, so
     * the ArrayAdapter default row view is never used.
     */
    private class VGRouteListAdapter extends ArrayAdapter<VGTRoutes> {
        public VGRouteListAdapter(ArrayList<VGTRoutes> routeList) {
            super(VGRouteListActivity.this, 0, routeList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused as is. Its image visibility and both texts are reset
            // below, so nothing carries over from the route it showed before.
            if(convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_route, null);
            }

            VGTRoutes route = getItem(position);

            // isCurrent can be null, so it is null-checked before it is unboxed for the
            // comparison.
            Integer isCurrent = route.getIsCurrent();
            String act = "";
            ImageView imageView = convertView
                    .findViewById(R.id.track_list_item_image);
            // Only the value 1 counts as active; null and any other value do not. INVISIBLE,
            // unlike GONE, keeps the image's space, so titles line up on every row.
            if(isCurrent != null && isCurrent == 1) {
                act = " [ АКТИВНЫЙ ]";
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }
            // A space is appended in every case. Example: a current route described "R1" shows "R1
            // [ АКТИВНЫЙ ] ", and a non-current one shows "R1 ".
            act = act + " ";

            TextView titleTextView = convertView.findViewById(R.id.track_list_item_title);
            titleTextView.setText(route.getDescription() + act);

            TextView dateTextView = convertView.findViewById(R.id.track_list_item_date_start);
            Long startData = route.getStartData();

            // startData is the epoch-millisecond start time, as set when a route is created from
            // the menu. VGUtils formats it for the date line.
            String formateStartDate = VGUtils.formateDate_yy_MM_dd_HH_mm(startData);

            dateTextView.setText("Дата старта: " + formateStartDate);

            return convertView;
        }
    }
}
