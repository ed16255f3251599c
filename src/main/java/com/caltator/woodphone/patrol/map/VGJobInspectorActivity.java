/*
 * Screen that shows the chosen land and runs a map job on a background thread while a progress bar
 * follows it. onCreate builds an AVGJobInspector that keeps progress in an atomic counter: the job
 * thread writes it and showProgressInGUI reads it, and showProgressInGUI also handles the end of
 * the job. onClickGo starts the inspector, registers a new thread with it and starts that thread,
 * which simulates a download in eleven steps and reports its result through finished in a finally
 * block. Pause and cancel both interrupt the job thread through the inspector.
 */
package com.caltator.woodphone.patrol.map;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.util.VGException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class VGJobInspectorActivity extends AppCompatActivity {


    private VGLand land;
    private VGMap workedMap;

    private List<VGMap> mapList = new ArrayList<VGMap>();
    private IVGJobInspector jobInspector;
    private ListView mapListLV = null;
    private ProgressBar progressBar;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_list);

        mapList.clear();
        // mapList ends up empty, since the list added holds no elements.
        mapList.addAll(new ArrayList<VGMap>());

        try {
            land = VGMapWF.instance().getChoicedLand();
        } catch (VGException e) {
            e.printStackTrace();
        }
        TextView landInfoTV = findViewById(R.id.map_list_land_info);
        landInfoTV.setText(land.getLandName());
        status = findViewById(R.id.map_list_status);
        mapListLV = findViewById(R.id.map_list_map_list);

        progressBar = findViewById(R.id.map_list_progress_bar);
        // Progress values are percentages, so the bar runs from 0 to 100.
        progressBar.setMax(100);

        jobInspector = new AVGJobInspector(this) {
            // The state shared between the job thread and the UI code; it is atomic so a value
            // written on one thread is seen on the other.
            AtomicInteger progressCounter = new AtomicInteger(0);

            @Override
            public void setProgressInJobThread(Integer value) {
                // todo здесь можно написать логику рассчета процентов и дополнительно
                // вызывать через handler метод showProgressIngGUI()
                progressCounter.set(value);
            }

            @Override
            public void showProgressInGUI() {
                String out = progressCounter.toString();
                progressBar.setProgress(progressCounter.get());
                // todo Обновить визуально список карт и их статус карт ??? исправить
                Log.d("->", out);

                // getStatus comes from AVGJobInspector; once it reports STATUS_DONE, the end of
                // the job is handled in the same call that drew the last progress.
                if (getStatus() == STATUS_DONE) {
                    processingStatusDone();
                }
            }

            private void processingStatusDone() {
                // Карта ещё не выбирается (см. onClickGo), поэтому workedMap может быть null
                VGJobInspectorActivity.this.status.setText("Загрузка карты: " + (workedMap == null ? "" : workedMap.getMapName()) + " завершена.");
                Toast.makeText(VGJobInspectorActivity.this, "Загрузка карты завершена.", Toast.LENGTH_SHORT)
                    .show();

                // The map status follows the job result: COMPLETE only for JOBRESULT_COMPLETE, and
                // ERROR for any other result, PAUSE included.
                if (getJobResult() == JOBRESULT_COMPLETE) {
                    if (workedMap != null) workedMap.setStatus(VGMap.COMPLETE);
                } else {
                    if (workedMap != null) workedMap.setStatus(VGMap.ERROR);
                }

                mapListLV.invalidateViews();
                mapListLV.refreshDrawableState();
                // Called last, after the job result has been read.
                super.destroy();
            }
        };

    }

    public void onClickGo(View view) {
        try {
        // Здесь описание задачи в отдельном потоке, она будет постоянно проверять состояние interrupted и
        // в случае true она завершается, в конце задачи устанавливать результат выполнения:
        //  complete, not complete, error и кого-нибудь пнуть,
        // что нужно обновить gui

        workedMap = null; // todo здесь мы найдем карту, которую необходимо загрождать из списка и присвоим ей значение.
        // The inspector is started before the job thread exists, and the thread is registered
        // through setJobThread before it runs.
        jobInspector.start();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    long downloadedFileLength = 0;
                    int serverFileLength = 10000;
                    int jobResult = AVGJobInspector.JOBRESULT_NONE;

                    try {

                        // The loop adds 1 through 11, so downloadedFileLength reaches 66 and
                        // progress is 100*66/10000 = 0 in integer math; 66 is below 10000, so the
                        // result is PAUSE.
                        for (int i = 0; i <= 10; i++) {
                            downloadedFileLength += i + 1;
                            int progress = (int)(100 * downloadedFileLength / serverFileLength);
                            System.out.println("VGFileDownloader.downloadFile: progress = " + progress);
                            VGJobInspectorActivity.this.jobInspector.setProgressInJobThread(progress);

                            // Checked after each step, so an interrupt from pause or cancel ends
                            // the loop with a partial total and a PAUSE result.
                            if (VGJobInspectorActivity.this.jobInspector.isInterrupted()) {
                                break;
                            }
                        }

                        if (downloadedFileLength >= serverFileLength) {
                            jobResult = AVGJobInspector.JOBRESULT_COMPLETE;
                        } else {
                            jobResult = AVGJobInspector.JOBRESULT_PAUSE;
                        }


                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        jobResult = AVGJobInspector.JOBRESULT_PAUSE;
                    } finally {
                        // Runs on every path, exceptions included, so the inspector always gets a
                        // result.
                        VGJobInspectorActivity.this.jobInspector.finished(jobResult);
                    }
                }
            };



        Thread thread = new Thread(runnable);
        // Registered before start, so the inspector already holds the thread by the time the job
        // can run.
        jobInspector.setJobThread(thread);
        thread.start();
        status.setText("Идет загрузка карты: ");

        } catch(Exception ex) {
            // A failure here is only printed, and the status text below is then left unchanged.
            ex.printStackTrace();
        }


    }

    public void onClickPause(View view) {
        status.setText("Загрузка карты: " + (workedMap == null ? "" : workedMap.getMapName()) + " приостановлена.");
        // прервать поток задачи
        this.jobInspector.interruptJobThread();

    }

    // кнопка "Отмена" разметки activity_map_list: задача прерывается, как при паузе
    public void onClickCancel(View view) {
        status.setText("Загрузка карты: " + (workedMap == null ? "" : workedMap.getMapName()) + " отменена.");
        // Uses the same call as pause, so a cancelled job ends with the same result as a paused
        // one.
        this.jobInspector.interruptJobThread();
    }
}
