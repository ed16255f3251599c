/*
 * Lets the user edit the map route settings held by the application. The constructor takes the
 * VGMapConfig from VGPatrolApplication, and onCreateView copies its count and five flags into the
 * form. The OK handler writes them back through the setters before closing, while Cancel closes
 * without writing. Because the config is fetched in the constructor, a fragment the system
 * rebuilds gets it again rather than from saved state. onStart sizes the window to the screen.
 */
package com.caltator.woodphone.patrol.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.VGPatrolApplication;
import com.caltator.woodphone.patrol.map.VGMapConfig;

/*
     Диалог настройки карты
*/
public class VGMapConfigDialog extends DialogFragment implements
		TextView.OnEditorActionListener 
{
	private VGMapConfig mapConfig;

	private Button butOK;
	private Button butCancel;
	private EditText numbEventOnMapText;
	private CheckBox isMapCenterCheckBox;
	private CheckBox isShowOwnRouteCheckBox;
	private CheckBox isShowOtherRouteCheckBox;
	private CheckBox isShowMarksCheckBox;
	private CheckBox isShowInfoCheckBox;

	public VGMapConfigDialog() {
		// Runs for every instance, including one the system recreates, so mapConfig is set before
		// onCreateView reads it.
		mapConfig = VGPatrolApplication.instance().getMapConfig();
	}

	
	@Override
	public void onStart() 
	{
		super.onStart();		
		Dialog dialog = getDialog();
		// getDialog returns null when the fragment is not shown as a dialog, and then no size is
		// set.
		if (dialog != null) 
		{
			int width = 0;
			int height = 0;
			// задаем динамически размеры диалогового окна в зависимости от разрешения экрана
			Display display = getActivity().getWindowManager().getDefaultDisplay(); 
	        Point size = new Point();
	        display.getSize(size);
	        // The window takes 95% of each screen side, e.g. a 1080x1920 display gives 1026x1824,
	        // since the cast truncates.
	        width = (int)(size.x * 0.95);
	        height = (int)(size.y * 0.95);
			
			getDialog().getWindow().setLayout(width, height);			
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState  	) 
	{	
	View v = inflater.inflate(R.layout.map_config_dialog, container);	
		
		//------------- коомпоненты на форме -----------------------------------------
		numbEventOnMapText = v.findViewById(R.id.dlg_map_config_numb_event_on_map);
		isMapCenterCheckBox = v.findViewById(R.id.dlg_map_config_is_map_center);
		isShowOwnRouteCheckBox = v.findViewById(R.id.dlg_map_config_is_show_own_route);
		isShowOtherRouteCheckBox = v.findViewById(R.id.dlg_map_config_is_show_other_route);
		isShowMarksCheckBox = v.findViewById(R.id.dlg_map_config_is_show_marks);
		isShowInfoCheckBox = v.findViewById(R.id.dlg_map_config_is_show_info);

		// The form starts from the current config values, so pressing OK with no edits writes the
		// same values back.
		numbEventOnMapText.setText(String.valueOf(mapConfig.getMaxVisualEventInMap()));
		isMapCenterCheckBox.setChecked(mapConfig.isCenterMap());
		isShowOwnRouteCheckBox.setChecked(mapConfig.isShowOwnRoute());
		isShowOtherRouteCheckBox.setChecked(mapConfig.isShowOtherRoute());
		isShowMarksCheckBox.setChecked(mapConfig.isShowMarks());
		isShowInfoCheckBox.setChecked(mapConfig.isShowInfo());

		//------------- коомпоненты на форме -----------------------------------------
		butOK = v.findViewById(R.id.dlg_map_config_but_save);
		butCancel = v.findViewById(R.id.dlg_map_config_but_calcel);
						
		//------------------- методы обработчиков ----------------------------------------------------------		
		//добавляем обработчик  кнопки OК
		butOK.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v) 
			{
				// заполняем конфигурацию
				String numbEvent = numbEventOnMapText.getText().toString().trim();
				// An empty field saves 5, although the message shown to the user says 10. A count
				// that is not a valid integer (e.g. too large) is refused and the dialog stays open.
				if(numbEvent == null || numbEvent.isEmpty()) {
					numbEvent = "5";
					Toast.makeText(getActivity(), "Число точек маршрута не задано, значение по умолчанию 10", Toast.LENGTH_SHORT).show();
				}
				// Only parsing is checked, so any int, including zero or a negative number, is
				// passed to the setter.
				try {
					mapConfig.setMaxVisualEventInMap(Integer.parseInt(numbEvent));
				} catch (NumberFormatException e) {
					Toast.makeText(getActivity(), "Число точек маршрута задано неверно", Toast.LENGTH_SHORT).show();
					return;
				}
				// The flags are written only after the count has parsed, so a refused count leaves
				// every setting unchanged.
				mapConfig.setCenterMap(isMapCenterCheckBox.isChecked());
				mapConfig.setShowOwnRoute(isShowOwnRouteCheckBox.isChecked());
				mapConfig.setShowOtherRoute(isShowOtherRouteCheckBox.isChecked());
				mapConfig.setShowMarks(isShowMarksCheckBox.isChecked());
				mapConfig.setShowInfo(isShowInfoCheckBox.isChecked());

				dismiss();
			}
		});	
		
		//добавляем обработчик  кнопки Отмена
		butCancel.setOnClickListener(new View.OnClickListener() 
		{						
			@Override
			public void onClick(View v) {
				// Nothing is written to mapConfig here, and the widget states are dropped with the
				// dialog.
				dismiss();
			}
		});	
			
		//установка заголовка
		getDialog().setTitle("Настройка маршрутов на карте");
		// Focus goes to the count field and the soft keyboard is asked to show, so the user can
		// type the number at once.
		numbEventOnMapText.requestFocus();
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		numbEventOnMapText.setOnEditorActionListener(this);
		return v;
	}
		
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	{
		// Returning false leaves the editor action unconsumed, so the keyboard's default handling
		// of that action still runs.
		return false;
	}
	
}
