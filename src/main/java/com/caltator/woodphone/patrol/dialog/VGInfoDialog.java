package com.caltator.woodphone.patrol.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.caltator.woodphone.patrol.R;

/*                                                                                                                              
           обобщенный диалог инфомации

           состоит из

           Диалог                                         --- в Titile Bar'е -- NAME
           :--------------------------------------:
           Группа Resultat
           :--------------------------------------:
           : resultPol = titleResu                :
           :--------------------------------------:
           Группа Info
           :--------------------------------------:
           :         resultPol = titleInfo        :
           :--------------------------------------:
           Кнопка o.k.
           :--------------------------------------:
*/
/*************************************************************/
public class VGInfoDialog extends DialogFragment
{
	// поля для вывода
	private VGIDialogListener listener;
	/**
	 * Stored but not read inside this class.
	 */
	private Context context;
	
	private Button butOK;

	private String resultDesc; // поле описатель результата
	private String infoData;   // поле данные
	private String title;     // название 
	
	// пропорции диалогового окна
	private double kx = 0.9;
	private double ky = 0.85;

	/**
	 * Any text argument may be null; that field is then left as the layout defines it.
	 */
	public void setDialogData(Context _context, VGIDialogListener aListener, String aTitle, String _resultDesc, String aInfoData)
	{
		context = _context;
		listener = aListener;
		title = aTitle;
		resultDesc = _resultDesc;
		infoData = aInfoData;
		
	}
	
	/** Метод задания пропорций диалогового окна */
	public void setDialogSize(double aKx, double aKy)
	{
		kx = aKx;
		ky = aKy;
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		
		Dialog dialog = getDialog();
		if (dialog != null) 
		{
			// задаем динамически размеры диалогового окна в зависимости от разрешения экрана
			Display display = getActivity().getWindowManager().getDefaultDisplay(); 
	        Point size = new Point();
	        display.getSize(size);
	        // Either ratio being 0 selects the fixed 0.9 by 0.5 fallback.
	        if ((kx != 0.0d) && (ky != 0.0d))
	        	getDialog().getWindow().setLayout((int)(kx * size.x), (int)(ky * size.y));
	        else
	        	getDialog().getWindow().setLayout((int)(0.9 * size.x), (int)(0.5 * size.y));							
		}
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState  	) 
	{
		View v = inflater.inflate(R.layout.dialog_info, container);

		// заголовок
		if (title != null)
			getDialog().setTitle(title);
		
		// описатель результата 
		if (resultDesc != null)
		{
			TextView tv = v.findViewById(R.id.dlg_info_result_desc);
			tv.setText(resultDesc);
		}
		
		// данные результата
		if (infoData != null)
		{
			TextView tv = v.findViewById(R.id.dlg_info_info);
			tv.setText(infoData);
		}
		
		// Button OK
		butOK = v.findViewById(R.id.dlg_info_but_ok);
		butOK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{				
				// вызываем обобщенный метод обработки нажатий - вызов всегда через интерфейс!
				if (listener != null) listener.onDialogOK(VGIDialogListener.DLG_INFO_DIALOG, null);
				// закрываем диалог
				dismiss();				
			}
		});	
	
		return v;
	}	

}
