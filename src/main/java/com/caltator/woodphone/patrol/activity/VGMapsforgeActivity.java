/*
 * Shows the chosen offline map in a Mapsforge MapView and draws the tracks of a route's members on
 * it, either live or as a time-scaled replay of stored events. onCreate sets up the map, its zoom
 * limits and a track manager, and shows the replay panel only when the map route is not in
 * real-time mode. Two java.util.Timer instances are started in onCreate and onResume and stopped
 * in onPause and onDestroy; both post their work to the UI thread. The scrolling timer either
 * pulls each member's events that are newer than the last drawn time, or draws a 20-second window
 * at curRouteTimePoint and then moves that window forward. The status timer watches the
 * application mode and repaints the BLE partner menu icon. The route, the map and the last
 * position are shared through VGPatrolApplication and singletons, and most menu actions change
 * that shared state and then recreate the activity.
 */
package com.caltator.woodphone.patrol.activity;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.VGPatrolApplication;
import com.caltator.woodphone.patrol.VGPatrolMainActivity;
import com.caltator.woodphone.patrol.VGWorkRoute;
import com.caltator.woodphone.patrol.activity.allmaptype.VGMapsConfigRefact;
import com.caltator.woodphone.patrol.activity.allmaptype.VGProductionMapActivity;
import com.caltator.woodphone.patrol.bluetooth2.VGBLEController2;
import com.caltator.woodphone.patrol.bluetooth2.VGDeviceScanActivity4;
import com.caltator.woodphone.patrol.console.VGConsoleActivity;
import com.caltator.woodphone.patrol.console.VGMainConsole;
import com.caltator.woodphone.patrol.db.VGDBHelper;
import com.caltator.woodphone.patrol.db.VGStorage;
import com.caltator.woodphone.patrol.db.model.VGTLocationEvent;
import com.caltator.woodphone.patrol.db.model.VGTMarks;
import com.caltator.woodphone.patrol.db.model.VGTRoute2members;
import com.caltator.woodphone.patrol.db.model.VGTRoutes;
import com.caltator.woodphone.patrol.dialog.VGIDialogListener;
import com.caltator.woodphone.patrol.dialog.VGInfoDialog;
import com.caltator.woodphone.patrol.dialog.VGMapLongPressDialog;
import com.caltator.woodphone.patrol.dialog.VGNewRouteDialog;
import com.caltator.woodphone.patrol.map.VGMap;
import com.caltator.woodphone.patrol.map.VGMapConfig;
import com.caltator.woodphone.patrol.map.VGMapListActivity;
import com.caltator.woodphone.patrol.map.VGMapWF;
import com.caltator.woodphone.patrol.map.VGSettings;
import com.caltator.woodphone.patrol.service.VGGPSEventReceiver;
import com.caltator.woodphone.patrol.sound.VGSoundActivity;
import com.caltator.woodphone.patrol.track.VGLocEvent;
import com.caltator.woodphone.patrol.track.VGTrackManager;
import com.caltator.woodphone.patrol.util.VGException;
import com.caltator.woodphone.patrol.util.VGUtils;
import com.caltator.woodphone.patrol.util.VGVersion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.reader.header.MapFileException;

public class VGMapsforgeActivity  extends VGProductionMapActivity
        implements VGNewRouteDialog.VGNewRouteDialogListener {

    //region -------------FIELDS-----------------------
    private static final int SUB_ACTIVITY_MAP_LIST = 1;
    /**
     * Looked up from the layout in onCreate and again in initMapsforge. Every drawing path and the
     * zoom handling in onDestroy go through it, so it must be set before the timers start.
     */
    private MapView mapView=null;
    /**
     * Red line paint with a stroke width of 2, built in initMapsforge.
     */
    private Polyline polyline=null;
    /**
     * Created in createTrackManager. Keeps one track per route-member id, along with the last
     * drawn event time for that track. Both draw methods and the mark methods depend on it.
     */
    private VGTrackManager trackManager=null;


    /**
     * Non-null exactly while the scrolling timer is scheduled. runAutoScrollingRouteTimer uses
     * this to avoid starting a second timer, and stopAutoScrollingRouteTimer clears it.
     */
    private Timer autoScrollingRouteTimer ;
    private AutoScrollingRouteTimerTask autoScrollingRouteTimerTask;
    /**
     * Replay speed slider. Its progress, from 0 to MAX_SCROLLING_SPEED, becomes the timer period
     * through calcPeriodForOldRoute.
     */
    private SeekBar barScrollingSpeed;
    /**
     * Replay position slider, from 0 to MAX_PROGESS_TIME_POINT_BAR. It maps linearly onto the span
     * in minMaxEventTimeInRoute.
     */
    private SeekBar barTimePoint;
    private ImageButton butStartStop;
    private TextView tvBegTime;
    private TextView tvEndTime;
    private TextView tvCurTime;
    /**
     * Holds the earliest event time at index 0 and the latest at index 1, in milliseconds. It is
     * assigned only when the replay panel is set up, so calcRouteTime and calcProgressBarPosition
     * are valid only in replay mode.
     */
    private long [] minMaxEventTimeInRoute;


    /**
     * Shared configuration from VGPatrolApplication. onResume refills its display flags from the
     * preferences, and the draw methods read them on every tick.
     */
    private VGMapConfig mapConfig;
    /**
     * Singleton BLE controller. The menu icon and the partner info read its connection state and
     * partner health.
     */
    VGBLEController2 bleController2;

    private SharedPreferences map_conf_prefs;
    /**
     * Set in onCreateOptionsMenu. It stays null until the action bar menu exists, and
     * correctMenuPartnerBLE returns early in that case.
     */
    Menu menuBar;

    /**
     * Counts the calls to isCorrectMapPosition that pass both of its checks.
     */
    long countMapPosition =5;
    /**
     * Master switch for doLog. When it is false, every doLog call returns immediately.
     */
    boolean isDoLog =true;

    //endregion

    //region ------------CONSTANTS FOR TUNING----------------------

    final long DEFAULT_SCROLLING_TIMER_DELAY = 200;
    /**
     * Period of the real-time scrolling timer and of the status timer: 2000 ms. Replay mode
     * replaces it with a period derived from the speed slider.
     */
    final long DEFAULT_SCROLLING_TIMER_PERIOD =  2*1000;

    /**
     * Number of steps on the time slider. For a route spanning one hour (3,600,000 ms), one step
     * is 360 ms.
     */
    private final int MAX_PROGESS_TIME_POINT_BAR = 10000;
    /**
     * Upper bound of the speed slider. At this progress, calcPeriodForOldRoute returns its
     * shortest period of 40 ms.
     */
    private final int MAX_SCROLLING_SPEED = 3500; //милисекунд
    private final int MIN_SCROLLING_SPEED = 40; //милисекунд

    /**
     * Initial progress of the speed slider, which gives a timer period of 3005 ms.
     */
    private final int DEFAULT_SCROLLING_SPEED = 500; //милисекунд

    /**
     * True while a replay is running. The start/stop button toggles it, endShowOldRoute clears it,
     * and the timer task reads it before drawing a replay step.
     */
    private volatile boolean isAlreadyShowingOldRoute =false;
    /**
     * Raw progress of the speed slider, not a period. runAutoScrollingRouteTimer converts it into
     * a period.
     */
    private int scrollingSpeedOfOldRoute=DEFAULT_SCROLLING_SPEED; //милисекунд
    /**
     * Start of the next replay window. drawOldRouteInMap moves it forward by 20 s per tick, and a
     * user drag on the time slider sets it directly.
     */
    private long curRouteTimePoint;// в мсек

    /**
     * Loop counter for real-time drawing. It is incremented inside the log call in
     * drawRealtimeRouteInMap, and every tenth value triggers a full reload of the route.
     */
    private long counter_rt_loop =10;
    //endregion

    //region ------------ACTIVITY LIFE CICLE----------------------

    private void ____________ACTIVITY_LIFE_CICLE______(){}


    /**
     * Builds the screen in a set order. The layout goes first, so that findViewById works. The
     * inherited mapsConfig and minMaxZoomForMap fields are set before super.onCreate. The
     * direction image is added before initMapsforge, because createTrackManager looks it up by id.
     * Timers start last, once every field they use exists. A MapFileException sends the user back
     * to the main activity; any other failure is logged, and closes the screen when it comes
     * before super.onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        VGMap map=null;
        try {

            // The layout must be set before any findViewById below.
            setContentView(R.layout.mapviewer);

            //запрещаем спящий режим для телефона!!
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            //region Настраиваем карту
            map= VGMapWF.instance().getChoicedMap();
            // No map has been chosen: a short message is shown and finish() is requested. The template
            // is still created with an empty config (no map file, caches or layers), so that
            // onDestroy finds its map view.
            if (map==null){
                Toast.makeText(this,"\u0410\u043a\u0442\u0438\u0432\u043d\u0430\u044f \u043a\u0430\u0440\u0442\u0430 \u043d\u0435 \u0432\u044b\u0431\u0440\u0430\u043d\u0430.\n" +
                                "\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043a\u0430\u0440\u0442\u0443 \u0438\u0437 \u0441\u043f\u0438\u0441\u043a\u0430 \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u043d\u044b\u0445 \u043a\u0430\u0440\u0442.",
                                    Toast.LENGTH_SHORT).show();
                finish();
                mapsConfig = new VGMapsConfigRefact();
                mapView = findViewById(R.id.mapView);
                super.onCreate(savedInstanceState);
                return;
            }

            // The title is cut to 12 characters by getMapTitle.
            setTitle(getMapTitle(map));


            mapsConfig = new VGMapsConfigRefact(map);

            minMaxZoomForMap = map.getMinMaxZoom();
            //endregion

            mapView = findViewById(R.id.mapView);
            super.onCreate(savedInstanceState);

            //region controll for number of zoomLevels
                if (minMaxZoomForMap[0]!=-1 && minMaxZoomForMap[1]!=-1){
                    // A value of -1 in either slot means no limits, and the controls keep their
                    // defaults. The maximum is set one level above the map's own maximum; for
                    // example, a map covering 8..16 allows zooming from 8 to 17.
                    mapView.getMapZoomControls().setZoomLevelMin((byte) minMaxZoomForMap[0]);
                    mapView.getMapZoomControls().setZoomLevelMax((byte)(minMaxZoomForMap[1]+1));
                }
            //endregion

            mapConfig = VGPatrolApplication.instance().getMapConfig();
            bleController2 = VGBLEController2.instance(this);

            //compass control
            RelativeLayout rl = findViewById(R.id.mainView);
            // The direction indicator is created in code, with a fixed id and hidden at first.
            // createTrackManager finds it by that id and hands it to the track manager.
            ImageView directionImageView = new ImageView(this);
            directionImageView.setId(R.id.maps_direction_id);
            directionImageView.setImageResource(R.drawable.cross);
            directionImageView.setVisibility( View.INVISIBLE );
            rl.addView(directionImageView);

            initMapsforge();

            //устанавливаем масштаб при запуске карты
            if(VGPatrolApplication.lastMapZoomLevel == VGPatrolApplication.MAP_ZOOM_LEVEL_UNDEFINED) {
                // A stored level of 0 means no earlier session saved one, so zoom 10 is used.
                // onDestroy writes the current level back for the next start.
                mapView.setZoomLevel(VGPatrolApplication.MAP_ZOOM_LEVEL_DEFAULT);
            }else
                mapView.setZoomLevel(VGPatrolApplication.lastMapZoomLevel);



            //show active route
            initMapRouteDependOnTypeOfShow();

            //Start wokin timer tasks
            startBackgroundTimers();
            
        } catch (MapFileException ex) {
            // The map file could not be read. The main activity is opened with start-code
            // "map-file-error" and, when known, the map name in arg1, and this activity closes.
            doLog(VGUtils.LogSrc.LOGCAT,"ERROR: " + ex.getMessage(),ex);
            Intent in = new Intent(this, VGPatrolMainActivity.class);
            in.putExtra("start-code","map-file-error");
            if (map!=null) in.putExtra("arg1",map.getMapName());
            startActivity(in);
            finish();
        } catch (Throwable tr){
            // Any other failure during setup is logged. A failure before super.onCreate (mapView is
            // still null, e.g. the map config could not be read) builds the empty template, as for no
            // chosen map, and closes the screen; after it the activity stays open in whatever state
            // it reached.
            doLog(VGUtils.LogSrc.LOGCAT, "ERROR: "+tr.getMessage(),tr );
            if (mapView==null){
                mapsConfig = new VGMapsConfigRefact();
                mapView = findViewById(R.id.mapView);
                super.onCreate(savedInstanceState);
                finish();
            }
        }
    }


    /**
     * Sets up the replay panel only when a map route exists and is not in real-time mode.
     * Otherwise the panel is hidden and none of the replay widgets or minMaxEventTimeInRoute are
     * initialised.
     */
    private void initMapRouteDependOnTypeOfShow(){
        VGWorkRoute route =  VGPatrolApplication.instance().getMapRoute();
        //region initialize if show old route

        View replayPanel = findViewById(R.id.mapviewer_show_trace);
        if (route!=null  && !route.isRealTimeShowInMap()){
            replayPanel.setVisibility(View.VISIBLE);


            //region 1 Create objects
            barTimePoint = findViewById(R.id.mapviewer_time_bar);
            barScrollingSpeed = findViewById(R.id.mapviewer_speed_bar);
            butStartStop = findViewById(R.id.mapviewer_startstop_but);

            // The button toggles replay. Starting sets the flag and makes sure the timer runs;
            // stopping goes through endShowOldRoute, which also cancels the timer.
            butStartStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isAlreadyShowingOldRoute) {
                        butStartStop.setImageResource(R.drawable.playback_stop);
                        isAlreadyShowingOldRoute = true;
                        //восстанавливаем таймер, который остановлен при вводе старого интервала сообщений
                        runAutoScrollingRouteTimer();
                    } else {
                        endShowOldRoute();
                    }
                    getRouteScrollingInfo();
                }
            });

            tvBegTime = findViewById(R.id.mapviewer_beg_time);
            tvCurTime = findViewById(R.id.mapviewer_cur_time);
            tvEndTime = findViewById(R.id.mapviewer_end_time);
            //endregion

            //region 2 Initialize objects

            // region Настриваем время

                minMaxEventTimeInRoute =  VGPatrolApplication.instance().getMapRoute().getMinMaxEventTimeInRoute();
                // The first and last event times fill the begin and end labels, and the current
                // position starts at the first event.
                String minData = VGUtils.formateDate_HH_mm_dd_MM(minMaxEventTimeInRoute[0]);
                String maxData = VGUtils.formateDate_HH_mm_dd_MM(minMaxEventTimeInRoute[1]);

                curRouteTimePoint = minMaxEventTimeInRoute[0];
                String curData = VGUtils.formateDate_HH_mm_dd_MM(minMaxEventTimeInRoute[0]);

                tvCurTime.setText(curData);

                tvBegTime.setText(minData);
                tvEndTime.setText(maxData);

            //endregion

            //region Настраиваем слайдеры
                barScrollingSpeed.setMax(MAX_SCROLLING_SPEED);
                // The default progress of 500 becomes a period of 3005 ms when the timer is
                // scheduled.
                barScrollingSpeed.setProgress(DEFAULT_SCROLLING_SPEED);

                barScrollingSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Stores only the raw progress. The new speed takes effect when the timer
                        // is rescheduled in onStopTrackingTouch.
                        scrollingSpeedOfOldRoute =  progress;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // The timer's period is fixed when it is scheduled, so it is cancelled
                        // here. runAutoScrollingRouteTimer would otherwise see a timer still
                        // present and return without rescheduling.
                        stopAutoScrollingRouteTimer();
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        runAutoScrollingRouteTimer();
                    }
                });

                barTimePoint.setMax(MAX_PROGESS_TIME_POINT_BAR);
                barTimePoint.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags move the replay position. The setProgress calls from
                        // drawOldRouteInMap arrive with fromUser false and do not feed back into
                        // curRouteTimePoint.
                        if (fromUser) {
                            // For example, on a one-hour route, progress 2500 gives the first
                            // event time plus 900,000 ms, that is 15 minutes in.
                            Long curTimeInRoute = calcRouteTime(progress);
                            curRouteTimePoint =  curTimeInRoute;
                            String curData = VGUtils.formateDate_HH_mm_dd_MM(curTimeInRoute);
                            tvCurTime.setText(curData);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // The value read here is not stored or used afterwards.
                        int progressTimePoint =  seekBar.getProgress();
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                //endregion

            //endregion

        } else {
            replayPanel.setVisibility(View.INVISIBLE);
        }

        //endregion
    }


    /**
     * Stops replay: the start icon comes back, the flag is cleared and the scrolling timer is
     * cancelled. The timer stays stopped until the button, the speed slider or onResume starts it
     * again.
     */
    private void endShowOldRoute(){
        butStartStop.setImageResource(R.drawable.playback_start);
        isAlreadyShowingOldRoute =false;
        stopAutoScrollingRouteTimer();
        Toast.makeText(this,"\u041f\u043e\u043a\u0430\u0437 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d.",Toast.LENGTH_SHORT).show();

    }

    /**
     * Public, with a single View parameter, which is the signature that a layout onClick handler
     * needs. It stops replay, clears the map through recreate, and marks the map route as
     * real-time, so the rebuilt screen hides the replay panel.
     */
    public void onClickSwitchToActiveRoute(View view) {
        doLog(VGUtils.LogSrc.TOAST," onClickSwitchToActiveRoute",null );

        // остановили таймер, который отвечал за показ старого маршрута
        stopAutoScrollingRouteTimer();

        // вычищаем карту
        menuClearMap();

        // ставим признак, что это активный маршрут для праавильной работы таймера
        VGPatrolApplication.instance().getMapRoute().setRealTimeShowInMap(true);

        // запускаем таймер маршрута
        runAutoScrollingRouteTimer();
    }

    // количество милисекунд на которое сдвигаем показ маршрута
    // линейная зависимость: progress 0 -> 3500 мсек, progress 3500 -> 40 мсек
    private long calcPeriodForOldRoute(double progress) {
        // The coefficient equals (3500 - 40) / 3500. For the default progress of 500, the result
        // is 3500 - 494.29 = 3005.71, which truncates to 3005 ms. The result stays at 40 ms or
        // more over the slider's whole range, so Timer.schedule always gets a positive period.
        long period =  (long) (-0.9885714285714285*progress + MAX_SCROLLING_SPEED );

        Log.d(VGUtils.TAG_DEBUG,"Period = "+period);
        return  period;
    }

    /**
     * Maps a slider step to a time by taking progress / 10000 of the route span and adding it to
     * the first event time. A span of zero always returns the first event time.
     */
    private long calcRouteTime(double progress){
        final long deltaTimeInRoute = (minMaxEventTimeInRoute[1] - minMaxEventTimeInRoute[0]);
        long delta2 = (long) (((deltaTimeInRoute) / (MAX_PROGESS_TIME_POINT_BAR *1.0D)) * progress);
        return minMaxEventTimeInRoute[0]+delta2;
    }

    /**
     * The inverse of calcRouteTime, truncated to int. On a one-hour route, a point 20 s after the
     * start gives 10000 / 3,600,000 * 20,000 = 55.5, which becomes step 55.
     */
    private int calcProgressBarPosition(double timePoint){
         final long deltaTimeInRoute = (minMaxEventTimeInRoute[1] - minMaxEventTimeInRoute[0]);

        int progressDelta = (int) ( (MAX_PROGESS_TIME_POINT_BAR*1.0D/ deltaTimeInRoute) *
                                        (timePoint - minMaxEventTimeInRoute[0]) );

        return progressDelta;
    }

    /**
     * Builds a text with the two slider values and the route's formatted first and last event
     * times. It does not change any state.
     */
    private String getRouteScrollingInfo(){
        int valueOfScrollingSpeed = barScrollingSpeed.getProgress();
        int valueOfScrollingTimePoint =  barTimePoint.getProgress();
        VGWorkRoute route = VGPatrolApplication.instance().getMapRoute();
        long [] minMaxTimePoint = route.getMinMaxEventTimeInRoute();

        String sBeg = VGUtils.formateMapDate(minMaxTimePoint[0]);
        String sEnd = VGUtils.formateMapDate(minMaxTimePoint[1]);


        String info = "speed = "+ valueOfScrollingSpeed+ "; timePoint = " + valueOfScrollingTimePoint;
        info +=  "; "+sBeg+"-"+sEnd;
        return info;
    }

    private void destroyMapsforge(){

    }

    /**
     * Takes the map view from the layout, prepares the red polyline and creates the track manager.
     * Any exception is only printed, leaving trackManager null if it was not created.
     */
    private void initMapsforge(){
        try {
            mapView = findViewById(R.id.mapView);

            polyline = new Polyline( createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.RED),
                                                2,Style.STROKE
                                                ),
                                        AndroidGraphicFactory.INSTANCE);

            createTrackManager();



        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Called for a long press on the map. It needs an active route, not just a displayed one;
     * without it, a message with the pressed coordinates is shown and no dialog opens.
     */
    @Override
    protected void onLongPressImplementation( LatLong position )
    {

        VGWorkRoute route = VGPatrolApplication.instance().getActiveRoute();
        if (route==null){
            Toast.makeText(this,"\u0410\u043a\u0442\u0438\u0432\u043d\u044b\u0439 \u043c\u0430\u0440\u0448\u0440\u0443\u0442 \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442. \u041f\u0443\u0442\u0435\u0432\u0443\u044e \u0442\u043e\u0447\u043a\u0443 \u043d\u0435 \u0441\u043e\u0437\u0434\u0430\u0442\u044c. " +
                    "Position = "+ position.getLatitude()+", "+position.getLongitude(),
                        Toast.LENGTH_LONG).show();
            return;
        }

        // Builds a prefix with the map name and route title. If the map lookup throws, the prefix
        // keeps whatever parts it had already collected.
        String addMarkInfo="";
        try {
            VGMap map = VGMapWF.instance().getChoicedMap();
            if (map!=null) addMarkInfo = "\u041a\u0430\u0440\u0442\u0430: "+map.getMapName()+". ";
            addMarkInfo+=route.getTitle()+". ";

        } catch (Throwable tr){
            tr.printStackTrace();
        }

        FragmentManager fragmentManager = getFragmentManager();
        VGMapLongPressDialog longPressDialog = new VGMapLongPressDialog();
        LatLong userPoint =  position;
        // The dialog gets both the pressed point and the user's last known position. When no
        // position is known yet, the pressed point is used for both.
        if(VGPatrolApplication.lastPointWhereI !=null) userPoint =  VGPatrolApplication.lastPointWhereI;
        longPressDialog.setDialogData(getApplicationContext(), position,userPoint,addMarkInfo );
        longPressDialog.setStyle(0, R.style.dialog);
        longPressDialog.show(fragmentManager, "fragment_edit_name");

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void  onResume() {
        // Restarts both timers after onPause stopped them. When onCreate has just started them,
        // the null checks in the run methods make this a no-op.
        startBackgroundTimers();

        //region 1. Настраиваем  масштаб для приложения

            map_conf_prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The preference is stored as a string and must hold a decimal integer. parseInt runs
            // outside the try block below. The value caps how many events each real-time query
            // loads per member.
            String numbEvent = map_conf_prefs.getString("pref_route_point","100");
            // All display flags are re-read on every resume, so changes made in MapConfigActivity
            // apply as soon as the user comes back.
            mapConfig.setMaxVisualEventInMap(Integer.parseInt(numbEvent));

        //endregion

        //region = 2. Заполняется поле выравнивание карты
                Boolean isMapCenter = map_conf_prefs.getBoolean("pref_alignment", true);
                mapConfig.setCenterMap(isMapCenter);
        //endregion


        //region 3. Нужно ли настраивать отображение моего маршрута
                Boolean isShowOwnRoute = map_conf_prefs.getBoolean("pref_my_route",true);
                mapConfig.setShowOwnRoute(isShowOwnRoute);//настрйка маршрута

        //endregion

        //region 4. Нужно ли настраивать отображение чужих маршрут
                Boolean isShowOtherRoute = map_conf_prefs.getBoolean("pref_all_route",true);
                mapConfig.setShowOtherRoute(isShowOtherRoute);
        //endregion

        //region 5. Соотвтствующие настройки для путевых точек
                Boolean isShowMarks = map_conf_prefs.getBoolean("pref_waypoints", true);
                mapConfig.setShowMarks(isShowMarks); //настрйка метки
        //endregion

        //region 6. Соотвтствующие настройки для информационного маркера
                Boolean isShowInfo = map_conf_prefs.getBoolean("pref_inform_marker", true);
                mapConfig.setShowInfo(isShowInfo); //настрйка метки
        //endregion


        try {

                // When there is no position in memory, the coordinates that onPause saved through
                // VGSettings are restored, if there are any.
                if (VGPatrolApplication.lastPointWhereI==null){
                    VGSettings.instance().loadSettings();
                    if (!VGSettings.instance().isLastLanLongEmpty()){
                        VGPatrolApplication.lastPointWhereI =  new LatLong(
                                VGSettings.instance().getLast_latitude(),
                                VGSettings.instance().getLast_longitude());
                    }
                }
            // The map moves to the last known position on every resume.
            if(VGPatrolApplication.lastPointWhereI !=null ){
                mapView.getModel().mapViewPosition.animateTo(VGPatrolApplication.lastPointWhereI);
            }
        } catch (Throwable tr){
            Log.e("WF-TAG-ERROR",tr.getMessage(),tr );
        }
        // The base class resumes only after the timers and settings above are in place.
        super.onResume();
    }


    @Override
    public void  onPause() {
        try {
            // Saves the last known position, so that onResume can restore it after the process has
            // been restarted.
            if (null!= VGPatrolApplication.lastPointWhereI) {
                VGSettings.instance().setLast_LatLong(VGPatrolApplication.lastPointWhereI.getLatitude(),
                                                        VGPatrolApplication.lastPointWhereI.getLongitude());
                VGSettings.instance().saveSettings();
            }
        } catch (Throwable tr){
            Log.e("WF-TAG-ERROR",tr.getMessage(),tr );
        }


        // Both timers are cancelled, so no background tick touches the map while it is paused.
        stopBackgroundTimers();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        // Stores the zoom level for the next onCreate. A stored value of 0 is treated there as no
        // saved level.
        VGPatrolApplication.lastMapZoomLevel = mapView.getModel().mapViewPosition.getZoomLevel();
        // Timers are stopped again in case onPause did not run first; calling stop twice does
        // nothing.
        stopBackgroundTimers();
        super.onDestroy();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data );

        // Only a successful return from the map list rebuilds the screen, so that a newly chosen
        // map is loaded.
        if (requestCode == SUB_ACTIVITY_MAP_LIST){
            if (resultCode ==RESULT_OK  ){
                this.recreate();
            }
        }
    }

    //endregion

    //region ---------------UTILS------------------------
    private Paint createPaint(int color, int strokeWidth, Style style)
    {
        // Builds a Mapsforge paint with the given colour, stroke width and style.
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);
        return paint;
    }

    /**
     * Rebuilds the activity. On API 11 and later it uses recreate(); on older versions it finishes
     * and restarts its own intent with animations turned off.
     */
    private void  restartActivity(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            recreate();
        } else {
            Intent intent =  getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            // Passing zero for both animations hides the finish and start transitions, so the
            // restart looks like a refresh.
            overridePendingTransition(0, 0);

            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }


    //endregion

    //region -----------------MAP---------------------------
    private void ___________MAP______(){}

    private void createTrackManager(){
        ImageView directionImageView = findViewById(R.id.maps_direction_id);
        // The direction image must already be in the layout under maps_direction_id, as onCreate
        // arranges.
        trackManager = new VGTrackManager(getApplicationContext(),
                mapView, null,
                directionImageView,this);
    }

    private String getMapTitle(VGMap map){
        // A missing map or a map without a name gets a fixed default title.
        if (map==null || map.getMapName()==null) return  "\u041a\u0430\u0440\u0442\u0430";
        String mapName = map.getMapName();
        // Names shorter than 12 characters are kept as they are. A 15-character name becomes its
        // first 12 characters followed by "..".
        if (mapName.length()<12) return  mapName;
        else return mapName.substring(0,12)+"..";
    }

    /**
     * Decides whose track a batch belongs to from its last event: the batch is "mine" when that
     * event's trimmed address starts with 'S' or 's'. An empty list, or a null or blank address,
     * counts as not mine.
     */
    private boolean isMyTrackData(List<VGLocEvent> realLocationEventList) {
        if (realLocationEventList.isEmpty()) return false;
        VGLocEvent locEvent = realLocationEventList.get(realLocationEventList.size()-1);
        VGTLocationEvent tEvent =  locEvent.getTEvent();
        String addr = tEvent.getAddr();
        if (addr==null || addr.trim().isEmpty()) return false;
        char first =  addr.trim().charAt(0);

        return (first=='S' || first=='s' );

    }

    /**
     * True only when map centring is enabled and the event is a base-station position. With freq
     * at 1, the modulo test always passes, so countMapPosition only counts qualifying calls.
     */
    private boolean isCorrectMapPosition(VGLocEvent locEvent){
        if (!mapConfig.isCenterMap()) return  false;
        if (!isMyBaseStationPosition(locEvent)) return  false;

        int freq=1;
        boolean res =  ( countMapPosition%freq==0);
        countMapPosition++;
        return res;
    }

    /**
     * Same first-letter test as isMyTrackData, but without trimming or null checks. The event must
     * carry a non-empty address; an exception here ends up in the callers' catch blocks.
     */
    private boolean isMyBaseStationPosition(VGLocEvent locEvent){
        VGTLocationEvent tEvent =  locEvent.getTEvent();
        char first =  tEvent.getAddr().charAt(0);
        return (first=='S' || first=='s' );
    }

    //показать заданный маршрут в real time mode
    private int drawRealtimeRouteInMap(){

        // The increment happens inside the log call, so it runs on every tick and drives the
        // reload every tenth tick below.
        Log.d("42_CLI_MAP_RT_LOOP","RT LOOP "+
                (counter_rt_loop++));

        // Returns 1 if any member got new events, 0 if none did, and -1 if there is no route or no
        // member list.
        int res=0;

        //1. Нужно вывести метки на карту
        if ( mapConfig.isShowMarks()){
            // Marks are redrawn or removed on every tick, following the current preference.
            showMarks();
        } else  {
            deleteAllMarksFromMap();
        }

        try{


            VGStorage storage = VGStorage.getInstance();
            VGWorkRoute route = VGPatrolApplication.instance().getMapRoute();

            if (route==null) return -1;

            // Starting from 10, the counter first reaches 20 on the tenth tick, so a full reload
            // happens about every 20 s at the 2 s period.
            if (counter_rt_loop%10==0) route.reloadAll();

            List<VGTRoute2members> r2mList= route.getR2MList();
            if (r2mList==null) return -1;
            // An empty member list triggers a reload, but this tick still loops over the list it
            // fetched before the reload.
            if (r2mList.size()==0){
                route.reloadAll();
            }


            for (VGTRoute2members r2m : r2mList){
                final Long r2mId = r2m.get_id();

                // проверяем на наличие и создаем структуру если нет
                if (!trackManager.checkTrack(r2mId)) trackManager.addTrack(r2m);

                // время последнего сообщения в текущем треке
                Long lastTimeForCurTrack = trackManager.getLastPointTime(r2mId);
                // A track that has never been drawn starts from time 0, so its first query may
                // load up to the event limit.
                if (lastTimeForCurTrack==null) lastTimeForCurTrack= 0L;

                //текущее время приложения
                long curTime =  VGPatrolApplication.instance().currentTime();

                //загружаем события которых еще нет в треке
                int selectEventLimit, selectEventOffset;
                boolean isAsc  = false;

                selectEventLimit =  mapConfig.getMaxVisualEventInMap();

                selectEventOffset = 0; isAsc =false;
                // Queries with isAsc false and at most getMaxVisualEventInMap events, bounded by
                // the current application time and the member's last drawn time.
                List<VGLocEvent> realLocationEvent =  storage.queryLocEventsInDeltaT(r2mId,
                        curTime,
                        lastTimeForCurTrack,
                         selectEventOffset, selectEventLimit,isAsc);

                //region DEBUG
                    int size =  realLocationEvent.size();

                    // Reverses the returned list and logs every event. The reversed list is what
                    // gets classified and drawn.
                    List<VGLocEvent> revertList = new ArrayList<>(size);
                    for (int ii = 0; ii<size; ii++){
                        VGLocEvent ev =   realLocationEvent.get(size-1 -ii);
                        doLog(VGUtils.LogSrc.BOTH,ev.toString(),null
                        );
                        revertList.add(ev);
                    }

                    realLocationEvent = revertList;
                //endregion

                //оба трека отдают на рисовку
                if (isMyTrackData(realLocationEvent) && mapConfig.isShowOwnRoute()){
                    // A batch is drawn only when its kind is turned on: own tracks follow
                    // isShowOwnRoute, and everyone else's tracks follow isShowOtherRoute.
                    trackManager.redrawTrackWithNewData(r2mId,realLocationEvent);
                } else if (!isMyTrackData(realLocationEvent) && mapConfig.isShowOtherRoute()){
                    trackManager.redrawTrackWithNewData(r2mId,realLocationEvent);
                }

                // The next query starts from here. With no new events it is the current time;
                // otherwise it is the time of the last event in the track, so late events after
                // that time are still picked up.
                lastTimeForCurTrack =  curTime;
                if(realLocationEvent.size()>0){
                    res=1;
                    Long lastTimeFromTrack = trackManager.getLastEventTimeFromTrack(r2mId);
                    if (null!= lastTimeFromTrack) lastTimeForCurTrack =  lastTimeFromTrack;
                }
                trackManager.setLastPointTime(r2mId,lastTimeForCurTrack);

                //centred map by my position
                final VGLocEvent lastLocEvetn =   trackManager.getLastEventFromTrack(r2mId);

                //region  If I can see base station  than  SAVE COORDINATE
                   if (lastLocEvetn!=null && isMyBaseStationPosition(lastLocEvetn)){
                       // Whenever the newest event in a track is a base-station position, it
                       // becomes the shared last position. menuWhereI, the long-press dialog and
                       // onPause use it.
                       final LatLong gp1 = new LatLong(lastLocEvetn.getLatitude(),
                               lastLocEvetn.getLongitude());


                       VGPatrolApplication.lastPointWhereI =  gp1;
                   }
                //endregion

                //region if last point is in my base station than fix it on map

                   if (lastLocEvetn!=null &&  isCorrectMapPosition(lastLocEvetn)) {
                        final LatLong gp1 = new LatLong(lastLocEvetn.getLatitude(),
                                    lastLocEvetn.getLongitude());
                        // The map follows the newest base-station position when map centring is
                        // enabled.
                        mapView.getModel().mapViewPosition.animateTo(gp1);
                   }

                //endregion


            }
        }catch(Exception ex){
            doLog(VGUtils.LogSrc.BOTH,ex.getMessage(),ex
            );
        }

        return res;
    }



    /**
     * Draws one replay step from curRouteTimePoint and moves it forward by 20 s. For example, a
     * 10-minute route takes 30 ticks, about 90 s at the default 3005 ms period. The two parameters
     * are not read.
     */
    private int drawOldRouteInMap(Long minTrackTime, Long maxTrackTime){
        int res=0;

        //We are at the end of route
        if (curRouteTimePoint > minMaxEventTimeInRoute[1]) {
            endShowOldRoute();
            return res;
        }

        if ( mapConfig.isShowMarks()){
            showMarks();
        } else  {
            deleteAllMarksFromMap();
        }

        try{
            VGStorage storage = VGStorage.getInstance();

            VGWorkRoute route = VGPatrolApplication.instance().getMapRoute();
            if (route==null) return -1;

            List<VGTRoute2members> r2mList= route.getR2MList();
            if (r2mList==null) return -1;

            //Диаппазон в мсек для выборки периода маршрута
            long T=0; long deltaT= 20*1000;
            // Each tick reads events in the window [T, T + 20 s).
            T = curRouteTimePoint;

            for (VGTRoute2members r2m : r2mList){
                final Long r2mId = r2m.get_id();

                // проверяем на наличие и создаем структуру если нет
                if (!trackManager.checkTrack(r2mId)) trackManager.addTrack(r2m);

                Long lastTimeForCurTrack = T + deltaT;

                //загружаем события за период
                int selectEventLimit, selectEventOffset;
                boolean isAsc  = true;
                selectEventLimit = 0; selectEventOffset = 0;
                // Ascending query with the limit and offset both 0, for the current member and
                // window. The query leaves out both bounds, so it starts 1 ms before T: an event
                // at T (the route's first one) is drawn, one at T + 20 s in the next window.
                List<VGLocEvent> realLocationEvent =  storage.queryLocEventsInDeltaT(r2mId, T - 1, lastTimeForCurTrack,
                        selectEventOffset, selectEventLimit,isAsc);


                //оба трека отдают на рисовку
                if (isMyTrackData(realLocationEvent) && mapConfig.isShowOwnRoute()){
                    trackManager.redrawTrackWithNewData(r2mId,realLocationEvent);
                } else if (!isMyTrackData(realLocationEvent) && mapConfig.isShowOtherRoute()){
                    trackManager.redrawTrackWithNewData(r2mId,realLocationEvent);
                }

                //centred map by my position
                final VGLocEvent lastLocEvetn =   trackManager.getLastEventFromTrack(r2mId);

                //region  If I can see base station  than SAVE COORDINATE
                if (lastLocEvetn!=null && isMyBaseStationPosition(lastLocEvetn)) {
                    final LatLong gp1 = new LatLong(lastLocEvetn.getLatitude(),
                            lastLocEvetn.getLongitude());
                    VGPatrolApplication.lastPointWhereI =  gp1;
                }
                //endregion

                //region if last point is in my base station than fix it on map

                if (lastLocEvetn!=null &&  isCorrectMapPosition(lastLocEvetn)) {
                    final LatLong gp1 = new LatLong(lastLocEvetn.getLatitude(),
                                  lastLocEvetn.getLongitude());
                    mapView.getModel().mapViewPosition.animateTo(gp1);
                }

                //endregion


            }

            //moving to next time point
            curRouteTimePoint = curRouteTimePoint +deltaT;

            //перемещаем бегунок
            int position = calcProgressBarPosition(curRouteTimePoint);
            // The slider and the current-time label follow the new position. This call has
            // fromUser false, so the slider listener leaves curRouteTimePoint unchanged.
            barTimePoint.setProgress(position);
            String curData = VGUtils.formateDate_HH_mm_dd_MM(curRouteTimePoint);
            tvCurTime.setText(curData);

        }catch(Exception ex){
            doLog(VGUtils.LogSrc.BOTH,ex.getMessage(),ex
            );
        }

        // Returns 0 after a step or when replay ends, and -1 if there is no route or no member
        // list.
        return res;
    }

    //endregion

    //region --------------MARKS--------------------------------
    private void ______MARKS_____(){}

    /**
     * Loads up to 5000 marks of the displayed route from the database and hands them to the track
     * manager in one call. It returns false only when there is no route or route record; the
     * cursor is closed whether or not any rows came back.
     */
    private boolean showMarks(){
        VGWorkRoute route = VGPatrolApplication.instance().getMapRoute();
        if (route == null) return false;
        VGTRoutes dbMapRoute = route.getRoute();
        if (dbMapRoute == null) return false;

        VGDBHelper dbHelper =  VGStorage.getInstance().getDbHelper();
        //читаем до 5000 отметок маршрута
        final long MARK_NUMS = 5000L;
        VGDBHelper.VGMarksCursor cursor = dbHelper.selectMarks(dbMapRoute.get_id(),0L, 0,
                                                                (int) MARK_NUMS, true);
        VGTMarks tmark = null;
        List<VGTMarks>  dbMarks = new ArrayList<>();
        if ( cursor.getCount() > 0 ) {

            while ( cursor.moveToNext() ) {
                tmark = cursor.getMarks();
                dbMarks.add(tmark);
            }

            // Drawing happens only when at least one mark was read.
            trackManager.drawAllMarksOnMap(dbMarks);

        }
        cursor.close();

        return true;
    }

    private void deleteAllMarksFromMap(){
        trackManager.deleteAllMarksFromMap();
    }

    //endregion

    //region ------------TIMERS------------------------------------
    private void ______TIMERS_____(){}


    /**
     * Starts both timers. Each start returns early if its timer already exists.
     */
    private void startBackgroundTimers(){
        runAutoScrollingRouteTimer();
        runApplicationStatusTimer();//запускаем таймер для перехвата глобальнызх событмий в приложении
    }

    private void stopBackgroundTimers(){
            stopAutoScrollingRouteTimer();
            stopApplicationStatusTimer();
    }

    //region  Timer for showing new events (from route or event from another device). Autoscrolling mode
    private  void runAutoScrollingRouteTimer(){
        // A second call while a timer is running does nothing, which is why speed changes cancel
        // the timer first.
        if (autoScrollingRouteTimer  !=  null) return;

        autoScrollingRouteTimer = new Timer();
        autoScrollingRouteTimerTask = new AutoScrollingRouteTimerTask();

        long delay=DEFAULT_SCROLLING_TIMER_DELAY;
        long period=DEFAULT_SCROLLING_TIMER_PERIOD;
        VGWorkRoute route =  VGPatrolApplication.instance().getMapRoute();
        // Without a real-time route, the period comes from the speed slider; otherwise the fixed 2
        // s period is used. The period is fixed for the life of this timer.
        if (route ==null || !route.isRealTimeShowInMap()) 	{
        	period = calcPeriodForOldRoute(scrollingSpeedOfOldRoute);
        }

        autoScrollingRouteTimer.schedule(autoScrollingRouteTimerTask,
                    delay,period);


    }

    private  void stopAutoScrollingRouteTimer(){
        if (autoScrollingRouteTimer !=null){
            // A cancelled Timer cannot be scheduled again, so the field is cleared and the next
            // start builds a new one.
            autoScrollingRouteTimer.cancel();
            autoScrollingRouteTimer=null;
        }

    }
    //endregion

    //region Timer for permanent API ckeck
    private Timer applicationStatusTimer;
    private ApplicationStatusTimerTask applicationStatusTimerTask;

    /**
     * Polls the application state every 2 s after a 200 ms delay. Like the scrolling timer, it
     * runs at most once per activity instance at a time.
     */
    private void runApplicationStatusTimer(){
        if (applicationStatusTimer  !=  null) return;

        applicationStatusTimer = new Timer();
        applicationStatusTimerTask = new ApplicationStatusTimerTask();
        long delay=DEFAULT_SCROLLING_TIMER_DELAY;
        long period=DEFAULT_SCROLLING_TIMER_PERIOD;
        applicationStatusTimer.schedule(applicationStatusTimerTask, delay,period);
    }

    private  void stopApplicationStatusTimer(){
        if (applicationStatusTimer !=null){
            applicationStatusTimer.cancel();
            applicationStatusTimer=null;
        }

    }
    //endregion

    //endregion

    //region ------------TIMER TASK----------------------------

    private void ____TIMER_TASK___(){}

    /**
     * Runs on the Timer thread and hands every tick to the UI thread, because it touches map views
     * and widgets. It draws in real time when the map route is real-time, draws a replay step only
     * while replay is on, and otherwise does nothing.
     */
    class AutoScrollingRouteTimerTask extends TimerTask {
        @Override
        public void run() {
            // run on UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        VGWorkRoute route =  VGPatrolApplication.instance().getMapRoute();

                        // Without a map route, every tick returns here, for example after
                        // menuCloseRoute clears it.
                        if (route ==null) return;

                        if (route.isRealTimeShowInMap()){

                            drawRealtimeRouteInMap();

                        } else if(isAlreadyShowingOldRoute) {

                            drawOldRouteInMap(null,null);

                        }

                    } catch(Throwable t){
                        t.printStackTrace();
                    }
                }
            });


        }

    }

    /**
     * Each UI-thread tick switches to VGSoundActivity and closes this screen when the application
     * mode equals 30. It then refreshes the BLE partner icon in the menu.
     */
    class ApplicationStatusTimerTask extends TimerTask {
        @Override
        public void run() {
            // run on UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {


                        if (VGPatrolApplication.getApplicationMode()== VGPatrolApplication.APPLICAION_MODE_RACIA){
                            Intent intent = new  Intent(VGMapsforgeActivity.this,
                                                            VGSoundActivity.class);
                            VGMapsforgeActivity.this.startActivity(intent);
                            VGMapsforgeActivity.this.finish();
                        }

                        // This also runs on the tick that called finish() above.
                        verifyPartnerBLE();



                    } catch(Throwable t){
                        t.printStackTrace();
                    }
                }

                private void verifyPartnerBLE(){
                    correctMenuPartnerBLE();
                }


            });


        }

    }
    //endregion

    //region ------------LOG----------------------------
    private void ___________LOG______(){}

    private boolean isDoLog(){
        return isDoLog;
    }

    /**
     * Sends a message with an "RTT->" prefix to a toast, to the main console, to logcat, or to
     * both the console and logcat. Logcat uses the error level when a throwable is given and the
     * debug level otherwise.
     */
    private void doLog(VGUtils.LogSrc src, String logTxt, Throwable tr){
        if (!isDoLog()) return;

        String pref = "RTT->";
        String msg = pref+logTxt;
        Context c;
        switch (src){
            case TOAST:
                c = getApplicationContext();
                Toast.makeText(c,msg,Toast.LENGTH_SHORT).show();
                break;
            case CON:
                VGMainConsole vgMainConsole = VGMainConsole.getInstance();
                vgMainConsole.addWithoutOut(msg);
                break;
            case LOGCAT:
                if (tr!=null) {
                    Log.e("WF-TAG-DB", msg, tr);
                }else
                    Log.d("WF-TAG-DB", msg);
                break;
            case BOTH:
                vgMainConsole = VGMainConsole.getInstance();
                vgMainConsole.addWithoutOut(msg);
                if (tr!=null) {
                    Log.e("WF-TAG-DB", msg, tr);
                }else
                    Log.d("WF-TAG-DB", msg);
                break;
        }
    }

    //endregion

    //region ------------MENU-------------------------------

    private void ___________MENU______(){}

    /**
     * Colours the partner menu icon. It is red when BLE is disconnected or no data has ever
     * arrived, orange after a long silence, and green when healthy. Any other status leaves the
     * icon as it is.
     */
    private void correctMenuPartnerBLE(){
         if (menuBar==null){
             return;
         }
        MenuItem item = menuBar.findItem(R.id.map_menu_bt_partner);
        if (item ==null){
            return;
        }

        int icon= R.drawable.info_red;
        if (bleController2.isConnected()){
            VGBLEController2.VGPartnerStatus2 stat = bleController2.getPartnerHealth();

            switch (stat){
                case OK:
                    icon= R.drawable.info_green;
                    break;
                case NO_DATA_AT_ALL:
                    icon= R.drawable.info_red;
                    break;
                case NO_DATA_VERY_LONG:
                    icon= R.drawable.info_orange;
                    break;
                default:
                    return;
            }
        } else{
            icon= R.drawable.info_red;
        }

        item.setIcon(icon);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_menu, menu);
        // Keeps the menu so that the status timer can update the icon later; the icon is also set
        // right away.
        this.menuBar = menu;

        correctMenuPartnerBLE();

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.map_menu_about:
                // The zoom level is read but not used; only the version text is shown.
                final byte zoomCurr = mapView.getModel().mapViewPosition.getZoomLevel();
                Toast.makeText(this, VGVersion.about(), Toast.LENGTH_LONG).show();

                return true;
            case R.id.map_menu_bt_partner:
                return menuBTPartner();

            case R.id.map_menu__ble_search:
                return  menuBleSearch();
            case R.id.map_menu__ble_close:
                return  menuBleClose();

            case R.id.map_menu_where_i:
                return menuWhereI();
            case R.id.map_menu_map_config:
                return menuMapConfig();
            case R.id.map_menu_racia:
                return menuRacia();

            case R.id.map_menu__main_screen:
                return menuMainScreen();

            case R.id.map_menu_new_route:
                return menuNewRoute();
            case R.id.map_menu_active_route:
                return menuGotoCurrentActiveRoute();
            case R.id.map_menu_close_route:
                return menuCloseRoute();
            case R.id.map_menu_remove_route:
                return menuRemoveRoute();
            case R.id.map_menu_route_list:
                return menuRouteList();

            case R.id.map_menu_map_list:
                return menuMapList();
            case R.id.map_menu_clear_map:
                return menuClearMap();

            default:
                return super.onOptionsItemSelected(item);


        }

    }

    /**
     * Opens the main activity and finishes this one, so Back does not return to the map.
     */
    private boolean  menuMainScreen(){
        Intent in = new Intent(this, VGPatrolMainActivity.class);
        startActivity(in);

        finish();
        return true;
    }

    private boolean debugDebug(){

        recreate();

        return true;
    }

    private boolean debugDebug2(){

        VGWorkRoute route = VGPatrolApplication.instance().getMapRoute();

        String title = route.getTitle();
        String  info  = route.getFullInfo();


        showInfoDialog("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f \u043e \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0435",title,info,null);

        return true;
    }

    /**
     * Moves the map to the last known position, or shows a message when no position has been
     * recorded yet.
     */
    private boolean menuWhereI() {
        try {
            if (VGPatrolApplication.lastPointWhereI != null) {
                mapView.getModel().mapViewPosition.animateTo(VGPatrolApplication.lastPointWhereI);
            } else {
                Toast.makeText(this, "\u041d\u0430\u0432\u0438\u0433\u0430\u0446\u0438\u043e\u043d\u043d\u044b\u0445 \u0434\u0430\u043d\u043d\u044b\u0445 \u043f\u043e\u043a\u0430 \u043d\u0435 \u043f\u043e\u0441\u0442\u0443\u043f\u0430\u043b\u043e.", Toast.LENGTH_SHORT).show();
            }
        } catch (Throwable e) {
            Log.e("WF-TAG-ERROR", e.getMessage(), e);
        }
        return true;
    }


    /**
     * The map screen stays on the back stack. On return, onResume re-reads the preferences this
     * screen edits.
     */
    private boolean menuMapConfig(){
        Intent modifySettings = new Intent(this, MapConfigActivity.class);
        startActivity(modifySettings);
        return true;
    }

    /**
     * Shows one long message with four lines: the active route and its point count, the chosen
     * map, the BLE partner health, and the GPS tracker state. A last GPS time of 0 means no GPS
     * data has been received.
     */
    private boolean menuBTPartner() {
        VGWorkRoute activeRoute = VGPatrolApplication.instance().getActiveRoute();
        String routeInfo = "\u0410\u043a\u0442\u0438\u0432\u043d\u044b\u0439 \u043c\u0430\u0440\u0448\u0440\u0443\u0442 \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442.";
        if (activeRoute!=null) {
            routeInfo =
                    "\u0410\u043a\u0442\u0438\u0432\u043d\u044b\u0439 \u043c\u0430\u0440\u0448\u0440\u0443\u0442: " + activeRoute.getTitle() + ". " +
                            "\u0427\u0438\u0441\u043b\u043e \u0442\u043e\u0447\u0435\u043a: " + activeRoute.getTotalPointNumber()
                            + ".";
        }

        String mapInfo="";
        routeInfo+="\n";
        try {
            VGMap choicedMap = VGMapWF.instance().getChoicedMap();
            mapInfo="\u0412\u044b\u0431\u0440\u0430\u043d\u043d\u0430\u044f \u043a\u0430\u0440\u0442\u0430: "+choicedMap.getMapName()+". ";
        } catch (VGException e) {
            e.printStackTrace();
        }
        mapInfo+="\n";

        String btInfo =  bleController2.getPartnerHealthInfo();
        btInfo +="\n";

        String gpsInfo = "GPS \u0442\u0440\u0435\u043a\u0435\u0440: ";
        boolean isGpsTrackerRun = VGGPSEventReceiver.instance().isGPSTrackerRun();
        if (isGpsTrackerRun) gpsInfo+=" \u0437\u0430\u043f\u0443\u0449\u0435\u043d.";
        else  gpsInfo+=" \u041d\u0415 \u0437\u0430\u043f\u0443\u0449\u0435\u043d.";

        long lastGPSTime = VGGPSEventReceiver.instance().getLastGPSDataTime();
        if (lastGPSTime ==0) gpsInfo+=" \u041f\u0435\u0440\u0435\u0434\u0430\u0447\u0438 GPS \u0434\u0430\u043d\u043d\u044b\u0445 \u043d\u0435 \u0431\u044b\u043b\u043e.";
        else {
            String formStr = VGUtils.formateShortDate(lastGPSTime);
            gpsInfo += " \u041f\u043e\u0441\u043b\u0435\u0434\u043d\u044f\u044f \u043f\u0435\u0440\u0435\u0434\u0430\u0447\u0430 \u0434\u0430\u043d\u043d\u044b\u0445: " + formStr;
        }
        gpsInfo+="\n";
        String info=routeInfo+mapInfo+btInfo+gpsInfo;
        Toast.makeText(this,info,Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Opens the new-route dialog with this activity as its listener; the result arrives in
     * onFinishNewRouteDialog.
     */
    private boolean  menuNewRoute(){

        FragmentManager fm = getFragmentManager();
        VGNewRouteDialog newRouteDialog = new VGNewRouteDialog(this);
        newRouteDialog.setStyle(0, R.style.dialog);
        newRouteDialog.show(fm, "fragment_edit_name");


        return true;
    }

    /**
     * Loads the active route from the database and makes it both the active route and the map
     * route, in real-time mode. It then rebuilds the activity, so onCreate hides the replay panel
     * and the timer draws live.
     */
    private boolean  menuGotoCurrentActiveRoute(){
        VGTRoutes dbActRoute = VGWorkRoute.getActiveRouteFromDB();
        if (dbActRoute==null) {
            Toast.makeText(this,
                    "\u0410\u043a\u0442\u0438\u0432\u043d\u043e\u0433\u043e \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430 \u043d\u0435\u0442.\n \u0421\u043e\u0437\u0434\u0430\u0439\u0442\u0435 \u043d\u043e\u0432\u044b\u0439 \u0430\u043a\u0442\u0438\u0432\u043d\u044b\u0439 \u043c\u0430\u0440\u0448\u0440\u0443\u0442.",
                    Toast.LENGTH_LONG).show();
            return  true;
        }

        VGWorkRoute actRoute = new VGWorkRoute(dbActRoute);
        actRoute.setRealTimeShowInMap(true);

        VGPatrolApplication.instance().setActiveRoute(actRoute);
        VGPatrolApplication.instance().setMapRoute(actRoute);

        restartActivity();



        return  true;

    }

    /**
     * Removing a route is handled the same way as closing it.
     */
    private boolean menuRemoveRoute(){
        menuCloseRoute();
        return true;
    }

    /**
     * Opens the route list and finishes this activity.
     */
    private boolean menuRouteList(){
        Intent intent =  new Intent(this, VGRouteListActivity.class);
        startActivity(intent);
        finish();
        return true;
    }

    private  boolean menuMapList(){
        Intent intent =  new Intent(this, VGMapListActivity.class);
        // This screen stays, so that onActivityResult gets the list's result and reloads the map.
        startActivityForResult(intent,SUB_ACTIVITY_MAP_LIST);
        return true;
    }


    /**
     * Opens the BLE device scan and finishes this activity.
     */
    private boolean menuBleSearch(){
        Intent intent =  new Intent(this, VGDeviceScanActivity4.class);
        startActivity(intent);
        finish();
        return true;
    }

    /**
     * Disconnects from the BLE partner. On its next tick, the status timer repaints the icon from
     * isConnected().
     */
    private  boolean menuBleClose(){
        bleController2.disconnectFromGatt();
        return true;
    }



    /**
     * Closes the active route, logs the closing time to the console and clears the map route.
     * After the recreate in menuClearMap, the replay panel is hidden and the timer ticks return
     * early.
     */
    private boolean  menuCloseRoute(){
        VGPatrolApplication.instance().closeActiveRoute();

        long curCalNow = Calendar.getInstance().getTimeInMillis();

        String info = "\u0412\u0441\u0435 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u044b \u0437\u0430\u043a\u0440\u044b\u0442\u044b: "+ VGUtils.formateDate(curCalNow);
        VGMainConsole.getInstance().addWithoutOut(info);

        Toast.makeText(this,"\u041c\u0430\u0440\u0448\u0440\u0443\u0442 \u0437\u0430\u043a\u0440\u044b\u0442",Toast.LENGTH_SHORT).show();

        // удалили глобальную переменную, отвечающую за маршрут
        VGPatrolApplication.instance().setMapRoute(null);

        // вычистили карту
        menuClearMap();

        return  true;
    }

    private boolean  menuStartConsole(){
        Intent intent =  new Intent(this, VGConsoleActivity.class);
        startActivity(intent);
        return true;
    }


    /**
     * Clearing the map works by rebuilding the whole activity, which drops every drawn track and
     * mark.
     */
    private boolean  menuClearMap(){
        Toast.makeText(this, "\u041e\u0447\u0438\u0441\u0442\u043a\u0430 \u043a\u0430\u0440\u0442\u044b", Toast.LENGTH_SHORT).show();
        this.recreate();
        return true;
    }

    private  boolean menuBTFindDevice() {
        Intent intent =  new Intent(this, VGDeviceScanActivity4.class);
        startActivity(intent);
        return true;
    }

    private boolean menuCloseBTConnection(){
        bleController2.disconnectFromGatt();
        Toast.makeText(this, "Close connection to BLE", Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Opens the sound screen and keeps the map on the back stack.
     */
    private boolean menuRacia(){
        Intent intent = new Intent(this, VGSoundActivity.class);
        startActivity(intent);
        return true;
    }

    //endregion

    //region ---- DIALOGS -------------------------------------------------------------

    @Override
    public void onFinishNewRouteDialog( VGTRoutes route ) {


        // Callback from the new-route dialog. The chosen route is made active in the database,
        // wrapped, and set as the map route. The activity is then rebuilt so the new route is
        // drawn.
        VGTRoutes dbActRoute =
                VGPatrolApplication.instance().makeActiveRoute(route);


        VGWorkRoute workRoute = new VGWorkRoute(dbActRoute);
        // the new route is shown in the map
        VGPatrolApplication.instance().setMapRoute(workRoute);
        VGMapConfig mapConfig =  VGPatrolApplication.instance().getMapConfig();


        //Нужно для показа маршрута в карте

        if (workRoute.isActive()) {
            // Both branches set the same three configuration flags. Only an active route also
            // switches to real-time drawing, so an inactive one opens with the replay panel.
            mapConfig.setAscDirection(true);
            mapConfig.setAutoScrolling(true);
            mapConfig.setResetShowTime(true);
            workRoute.setRealTimeShowInMap(true);
        } else {
            mapConfig.setAscDirection(true);
            mapConfig.setAutoScrolling(true);
            mapConfig.setResetShowTime(true);
        }


        Toast.makeText(this, "\u0412\u044b\u0431\u0440\u0430\u043d \u043d\u043e\u0432\u044b\u0439 \u0430\u043a\u0442\u0438\u0432\u043d\u044b\u0439 \u043c\u0430\u0440\u0448\u0440\u0443\u0442 id = "+dbActRoute.get_id()+
                ";  name = "+dbActRoute.getDescription(), Toast.LENGTH_SHORT).show();



        VGWorkRoute r =  VGPatrolApplication.instance().getActiveRoute();

        // The rebuild reads the new map route and mode in onCreate.
        this.recreate();
    }


    /**
     * Shows the info dialog with an optional listener and the dialog's default size.
     */
    private void showInfoDialog(String title,String desc, String info,
                                VGIDialogListener listener ){
        FragmentManager fragmentManager = getFragmentManager();
        VGInfoDialog infoDialog = new VGInfoDialog();
        infoDialog.setDialogData(getApplicationContext(),listener,
                    title,desc,info);
        infoDialog.show(fragmentManager, "VGInfoDialog");
    }

    /**
     * Same as the other overload, without a listener and with the dialog sized by the kx and ky
     * factors.
     */
    private void showInfoDialog(String title,String desc, String info,double kx, double ky){
        FragmentManager fragmentManager = getFragmentManager();
        VGInfoDialog infoDialog = new VGInfoDialog();
        infoDialog.setDialogData(getApplicationContext(),null,title,desc,info);
        infoDialog.setDialogSize(kx,ky);
        infoDialog.show(fragmentManager,"VGInfoDialog");
    }


    //endregion

    //region ---------------TEST---------------------------

    private void testTest(){
    }

    //endregion

}
