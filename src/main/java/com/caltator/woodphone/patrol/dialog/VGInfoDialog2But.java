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
           Кнопки o.k. и cancel
           :--------------------------------------:
*/
/*************************************************************/
public class VGInfoDialog2But extends DialogFragment
{
	// поля для вывода
	private VGIDialogListener listener;
	/**
	 * Stored but not read inside this class.
	 */
	private Context context;

	private Button butOK;
	private Button butCancel;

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

	String okTitle = null;
	String cancelTitle = null;

	/** Метод задания заголовков кнопок */
	public void setButtonTitle(String _okTitle, String _cancelTitle)
	{
		okTitle = _okTitle;
		cancelTitle = _cancelTitle;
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
			if ((kx != 0.0d) && (ky != 0.0d))
				getDialog().getWindow().setLayout((int)(kx * size.x), (int)(ky * size.y));
			else
				getDialog().getWindow().setLayout((int)(0.9 * size.x), (int)(0.5 * size.y));
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState  	)
	{
		View v = inflater.inflate(R.layout.dialog_info_2_but, container);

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
		if (okTitle != null) butOK.setText(okTitle);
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

		// Button Cancel
		butCancel = v.findViewById(R.id.dlg_info_but_cancel);
		if (cancelTitle != null) butCancel.setText(cancelTitle);
		butCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// вызываем обобщенный метод обработки нажатий - вызов всегда через интерфейс!
				if (listener != null) listener.onDialogCancel(VGIDialogListener.DLG_INFO_DIALOG, null);
				// закрываем диалог
				dismiss();
			}
		});

		return v;
	}

}
