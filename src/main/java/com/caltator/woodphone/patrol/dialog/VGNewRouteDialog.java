/*
 * Asks for the name of a new route, prefilled from VGUtils.generateRouteName. Save rejects a blank
 * name with a toast. Otherwise it builds an unsaved VGTRoutes flagged as current, with the current
 * time as its start, hands it to the listener and closes. Storing and activating the route is left
 * to the listener, which comes from the constructor or, after the system rebuilds the dialog, from
 * the hosting activity.
 */
package com.caltator.woodphone.patrol.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.db.model.VGTRoutes;
import com.caltator.woodphone.patrol.util.VGUtils;

import java.util.Calendar;

public class VGNewRouteDialog extends DialogFragment implements OnEditorActionListener {

	private EditText newRouteEditText;
	private Button butOK;
	private Button butCancel;

	public interface VGNewRouteDialogListener {
		public void onFinishNewRouteDialog(VGTRoutes route);
	}
	
	private VGNewRouteDialogListener dialogListener;
	
	public VGNewRouteDialog() {
		
	}

	/**
	 * The listener is kept in this field; a dialog that the system rebuilds with the no-argument
	 * constructor takes its activity, which opened it as the listener, in onCreate.
	 */
	public VGNewRouteDialog(VGNewRouteDialogListener listener) {
		this.dialogListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The cast needs the hosting activity to implement VGNewRouteDialogListener; otherwise
			// a rebuilt dialog fails here with a ClassCastException.
			dialogListener = (VGNewRouteDialogListener) getActivity();
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        getDialog().setTitle("Новый маршрут");
        View v = inflater.inflate(R.layout.new_route_dialog, container);
        newRouteEditText = v.findViewById(R.id.edtxt_new_route);
        
        butOK = v.findViewById(R.id.butSaveNewRoute);
        butCancel = v.findViewById(R.id.butNoSaveNewRoute);

        newRouteEditText.setText(VGUtils.generateRouteName());
        
        
        butOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	String newRouteName = newRouteEditText.getText().toString().trim();
                // The check runs on the trimmed text, so a name made only of spaces is refused,
                // and the dialog stays open for another try.
                if (newRouteName == null || newRouteName.isEmpty()) {
                    Toast.makeText(getActivity(), "Имя маршрута не может быть пустым", Toast.LENGTH_SHORT).show();
    			} else {
    				 Long date = Calendar.getInstance().getTimeInMillis();

    				 VGTRoutes route = new VGTRoutes();
    				 // The route is flagged current and given its start time at the moment Save is
    				 // pressed; it has no id yet because nothing has been written to the database
    				 // here.
    				 route.setIsCurrent(1);
    				 route.setDescription(newRouteName);
    				 route.setStartData(date);
                    
    				 // Передаем созданный маршрут для работы с ним
                     dialogListener.onFinishNewRouteDialog(route);
                     VGNewRouteDialog.this.dismiss();
    			}
            }
        });
 
        butCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                VGNewRouteDialog.this.dismiss();
            }
        });

        // Show soft keyboard automatically
        newRouteEditText.requestFocus();
        getDialog().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Editor actions come to onEditorAction below, which returns false so the keyboard action
        // keeps its default behaviour.
        newRouteEditText.setOnEditorActionListener(VGNewRouteDialog.this);
        
        return v;
    }

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		return false;
	}
}
