package com.caltator.woodphone.patrol.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.activity.allmaptype.VGMapsConfigRefact;
import com.caltator.woodphone.patrol.map.VGMap;
import com.caltator.woodphone.patrol.map.VGMapWF;
import com.caltator.woodphone.patrol.util.VGUtils;

import java.io.File;

/*
     Диалог добавления карт пользователем
*/

public class VGAddUserMapDialog extends DialogFragment implements
		TextView.OnEditorActionListener 
{

	private Button butOK;
	private Button butCancel;
	private TextView dirOrFileNameTextView;
	private EditText mapNameEditText;
	private Spinner  mapTypeSpinner;
	private CheckBox lastPointCheckBox;
	private Context  context;
	/**
	 * Must be set through setDialogData before the view is created; onCreateView and the OK
	 * handler both read it. It is kept across fragment recreation as its path.
	 */
	private File fileOrDir;

	public void setDialogData(Context _context, File _fileOrDir)
	{
		fileOrDir = _fileOrDir;
		context = _context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// пересоздан системой: setDialogData не вызывается, данные читаются из сохранённых
		if (savedInstanceState != null)
		{
			fileOrDir = new File(savedInstanceState.getString("fileOrDir"));
			context = getActivity();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("fileOrDir", fileOrDir.getPath());
	}

	@Override
	public void onStart() 
	{
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState  	) 
	{	
		View v = inflater.inflate(R.layout.add_user_map_dialog, container);	
		
		//------------- коомпоненты на форме -----------------------------------------
		dirOrFileNameTextView = v.findViewById(R.id.add_usermap_dir);
		mapNameEditText = v.findViewById(R.id.add_usermap_name);
		mapTypeSpinner = v.findViewById(R.id.add_usermap_type);

		// печать пути и имени к папке с картой или файлу с картой
		String dirOrFile = "";
		// A path that is neither a directory nor a file gets no prefix and shows only its name.
		if (fileOrDir.isDirectory())
			dirOrFile = "1) Имя директории с картой: ";
		else if (fileOrDir.isFile())
			dirOrFile = "1) Имя файла с картой: ";
		dirOrFile += fileOrDir.getName();
		dirOrFileNameTextView.setText(dirOrFile);
		// пытаемся определить формат
		String ext = VGUtils.tryGuessMapExtension(fileOrDir);
		// пытаемся определить индекс в спинере
		int spinerIx = VGMap.getMapExtIndex(ext);
		// Preselects the guessed type; position 0 is the "not set" entry that the OK handler
		// rejects.
		mapTypeSpinner.setSelection(spinerIx);

		//------------- коомпоненты на форме -----------------------------------------
		butOK = v.findViewById(R.id.add_usermap_but_save);
		butCancel = v.findViewById(R.id.add_usermap_but_cancel);
						
		//------------------- методы обработчиков ----------------------------------------------------------		
		//добавляем обработчик  кнопки OК
		butOK.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				// An empty name is accepted and stored as is.
				String mapName = mapNameEditText.getText().toString().trim();
				// если тип карты не задан, просим пользователя его задать
				if (mapTypeSpinner.getSelectedItemPosition() == 0)
				{
					Toast.makeText(context, "Пожалуйста, задайте тип карты.", Toast.LENGTH_SHORT).show();
					return;
				}
				String typeExt = (String)mapTypeSpinner.getSelectedItem();
				// теперь заполняем карты из заданных данных
				VGMapsConfigRefact mapConf = makeMapConfig(mapName, typeExt, fileOrDir);
				if (mapConf != null)
				{
					// добавляем в общий массив карты пользователя
					VGMapWF.instance().addUserMap(fileOrDir, mapConf);
					Toast.makeText(context, "Карта добавлена", Toast.LENGTH_SHORT).show();
					// закрываем окно диалога
					dismiss();					
				}
				else
				{
					Toast.makeText(context, "Ошибка данных.", Toast.LENGTH_SHORT).show();
				}
					
			}
		});	
		
		//добавляем обработчик  кнопки Отмена
		butCancel.setOnClickListener(new View.OnClickListener() 
		{						
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});	
			
		//установка заголовка
		getDialog().setTitle("Новая пользовательская карта");	
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE); 
		
		return v;
	}	
	
	// заполняем конфигурацию для новой карты пользователя
	private VGMapsConfigRefact makeMapConfig(String mapName, String typeExt, File fileOrDir)
	{
		VGMapsConfigRefact mapConf = new VGMapsConfigRefact();
		mapConf.userMapName = mapName;
		
		if (typeExt.equalsIgnoreCase(VGMap.MAPEXT_JPG))
		{
			mapConf.tilesMapFileExt = ".jpg";
			mapConf.mapsType = VGMapsConfigRefact.MAPS_TYPE.TILES;
			mapConf.tilesDirName = fileOrDir.getName();
			mapConf.subDir = fileOrDir.getParent();
		}
		else if (typeExt.equalsIgnoreCase(VGMap.MAPEXT_PNG))
		{
			mapConf.tilesMapFileExt = ".png";
			mapConf.mapsType = VGMapsConfigRefact.MAPS_TYPE.TILES;
			mapConf.tilesDirName = fileOrDir.getName();
			mapConf.subDir = fileOrDir.getParent();
		}
		else if (typeExt.equalsIgnoreCase(VGMap.MAPEXT_MAP))
		{
			mapConf.tilesMapFileExt = ".map";
			mapConf.mapsType = VGMapsConfigRefact.MAPS_TYPE.VECTOR;
			mapConf.tilesDirName = null;
			mapConf.subDir = null;
			mapConf.vectorFileName = fileOrDir.getName();
		}
		else
		{
			mapConf = null;
		}
			
		
		return mapConf;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	{
		// Returning false leaves the editor action to the default handling.
		return false;
	}
	
}
