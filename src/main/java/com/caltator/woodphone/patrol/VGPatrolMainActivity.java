package com.caltator.woodphone.patrol;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.caltator.woodphone.patrol.activity.VGMapsforgeActivity;
import com.caltator.woodphone.patrol.console.VGConsoleActivity;
import com.caltator.woodphone.patrol.map.VGMapListActivity;
import com.caltator.woodphone.patrol.settings.VGBaseStationActivity;

/**
 * The main screen: opens the map, the map list, the base station and the console. Started with
 * start-code "map-file-error", it says that the map file of the map in arg1 could not be read.
 */
public class VGPatrolMainActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patrol_main);

		Intent intent = getIntent();
		if ("map-file-error".equals(intent.getStringExtra("start-code"))) {
			TextView message = findViewById(R.id.main_message);
			message.setText("Не удалось прочитать файл карты «" + intent.getStringExtra("arg1")
					+ "». Выберите другую карту в списке карт.");
			message.setVisibility(View.VISIBLE);
		}
	}

	public void onClickMap(View v) {
		startActivity(new Intent(this, VGMapsforgeActivity.class));
	}

	public void onClickMapList(View v) {
		startActivity(new Intent(this, VGMapListActivity.class));
	}

	public void onClickBaseStation(View v) {
		startActivity(new Intent(this, VGBaseStationActivity.class));
	}

	public void onClickConsole(View v) {
		startActivity(new Intent(this, VGConsoleActivity.class));
	}
}
