package com.caltator.woodphone.patrol.dialog;

/*
    Общий обработчик нажатий на кнопки ОК и CANCEL.
*/
public interface VGIDialogListener 
{
	//------------ ВСЕ пользовательские диалоги (окна) -----------------
	
	final public static int DLG_INFO_DIALOG = 2730;	
	
	// кнопка ОК
	public boolean onDialogOK(int dialog, Object arg );
	// кнопка CANCEL
	public boolean onDialogCancel(int dialog, Object arg);

}
