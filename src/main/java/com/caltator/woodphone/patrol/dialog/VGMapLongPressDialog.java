/*
 * Turns a long press on the map into a mark stored on the active route. The caller hands in the
 * pressed point, a last point and a starting note through setDialogData before the dialog is
 * shown, because onCreateView and onSaveInstanceState both read those points. On Save the dialog
 * reads the note, the checkbox and the spinner position, builds a VGTMarks for the active route's
 * id and inserts it through the shared VGDBHelper. If there is no active route, it closes without
 * writing. Cancel only closes the dialog.
 */
package com.caltator.woodphone.patrol.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.VGPatrolApplication;
import com.caltator.woodphone.patrol.VGWorkRoute;
import com.caltator.woodphone.patrol.db.VGDBHelper;
import com.caltator.woodphone.patrol.db.VGStorage;
import com.caltator.woodphone.patrol.db.model.VGTMarks;
import com.caltator.woodphone.patrol.db.model.VGTRoutes;

import java.util.Calendar;

import org.mapsforge.core.model.LatLong;

public class VGMapLongPressDialog extends DialogFragment implements OnEditorActionListener {
	private TextView positionTextView;
	private EditText  markerNoteEditText;
	private CheckBox  lastPointCheckBox;
	private Spinner   markerTypeSpinner;

	private Button butOK;
	private Button butCancel;

	private Context context;
	private LatLong longPressPosition;
	private LatLong lastPoint;
	private String  info;

	public VGMapLongPressDialog() {
	}

	/**
	 * Stores the context, both points and the initial note text. The points and the text are
	 * kept across fragment recreation (onSaveInstanceState), the context is then the activity.
	 */
	public void setDialogData(Context context, LatLong longPressPosition, LatLong lastPoint, String info) {
		this.context = context;
		this.longPressPosition = longPressPosition;
		this.lastPoint = lastPoint;
		this.info = info;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rebuilt by the system: setDialogData is not called again, so its data is read back
		if (savedInstanceState != null) {
			context = getActivity();
			longPressPosition = new LatLong(savedInstanceState.getDouble("lpLat"), savedInstanceState.getDouble("lpLon"));
			lastPoint = new LatLong(savedInstanceState.getDouble("lastLat"), savedInstanceState.getDouble("lastLon"));
			info = savedInstanceState.getString("info");
		}
	}

	/**
	 * The keys written here must match the ones onCreate reads back, or a rebuilt dialog gets 0.0
	 * coordinates and a null note.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putDouble("lpLat", longPressPosition.getLatitude());
		outState.putDouble("lpLon", longPressPosition.getLongitude());
		outState.putDouble("lastLat", lastPoint.getLatitude());
		outState.putDouble("lastLon", lastPoint.getLongitude());
		outState.putString("info", info);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.map_long_press_dialog, container);

		positionTextView = v.findViewById(R.id.dlg_long_press_cur_latlong);
		markerNoteEditText = v.findViewById(R.id.dlg_long_press_note);
		lastPointCheckBox = v.findViewById(R.id.dlg_long_press_last_point);
		markerTypeSpinner = v.findViewById(R.id.dlg_long_press_type);

		// String.format uses the default locale, so the decimal separator follows it; with three
		// decimals a latitude of 55.75123 shows as 55.751.
		positionTextView.setText("Координата: " +
			String.format("%.3f", longPressPosition.getLatitude()) + "; " +
			String.format("%.3f", longPressPosition.getLongitude()));

		markerNoteEditText.setText(info);

		//=========================================
		butOK = v.findViewById(R.id.dlg_long_press_but_save);
		butCancel = v.findViewById(R.id.dlg_long_press_but_cancel);

		butOK.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) {
				// ===========================
				String note = markerNoteEditText.getText().toString().trim();
				boolean isLastPoint = lastPointCheckBox.isChecked();
				// The spinner index, not its label, becomes the type, so the third entry is saved
				// as "2" by the String.valueOf below; reordering the spinner entries changes the
				// meaning of marks already stored.
				int type = markerTypeSpinner.getSelectedItemPosition();
				
				// With the checkbox ticked, the mark goes at lastPoint instead of the pressed
				// point, and the pressed position is used only for the label above.
				LatLong markPosition = longPressPosition;
				if (isLastPoint) {
					markPosition = lastPoint;
				}
				
				// ===========================
				VGWorkRoute activeRoute = VGPatrolApplication.instance().getActiveRoute();
				if(activeRoute == null)
				{
					dismiss();
					return;
				}
				VGTRoutes route = activeRoute.getRoute();
				if (route == null) {
					dismiss();
					return;
				}
				// ===========================
				// Создаем маркер на маршруте
				VGStorage storage = VGStorage.getInstance();
				VGDBHelper dbHelper = storage.getDbHelper();

				// Сохраняем в базу данных	
				VGTMarks mark = new VGTMarks();
				// The event time is the moment Save is pressed, in milliseconds since the epoch,
				// not the moment of the long press.
				mark.setEventtime(Calendar.getInstance().getTimeInMillis());
				mark.setLatitude(markPosition.getLatitude());
				mark.setLongitude(markPosition.getLongitude());
				// A map press carries no height, so altitude is always stored as 0.
				mark.setAltitude(0d);
				mark.setMember_uid("");
				mark.setRoutes_id(route.get_id());
				mark.setNote(note);
				mark.setType(String.valueOf(type));

				// The returned row id is only printed; the dialog closes whatever insertMark
				// returns.
				long markId = dbHelper.insertMark(mark);
				System.out.println("markId = " + markId);
				dismiss();
			}
		});

		butCancel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) {
				dismiss();
			}
		});
		//=========================================
		getDialog().setTitle("Путевая точка на карте");
		
		// Show soft keyboard automatically
		getDialog().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		return v;
	}
	
	/**
	 * Returning false leaves editor actions to the default handling of the view.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		return false;
	}

}
