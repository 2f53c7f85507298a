/*
 * A settings screen that copies the static CSettings values into three check boxes and a spinner
 * of osmdroid tile source names, then writes them back when Save is pressed. CSettings is the
 * shared state: it supplies the starting values, receives the edits, persists them through
 * saveSettings, and carries the return code and result for whoever reads them after finish.
 * onResume and onPause keep CSettings.currentOnTopActivity pointing at this screen only while it
 * is in front.
 */
package com.brasalio.c_otaxi2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

public class COTAXI_Activity_Prop_Class extends Activity implements android.view.View.OnClickListener 
{
private Spinner PMapProvider=null; 
private CheckBox isDisableSound=null; 
private CheckBox isFullScreen=null; 
private CheckBox isAutoAddPoints=null;

@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        // The window feature and flags have to be applied before setContentView, because Android
        // rejects requestWindowFeature once content has been set.
        if (CSettings.isFullScreen)
        {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}	
        setContentView(R.layout.properties);
        
        isFullScreen=(CheckBox) findViewById(R.id.isFullScreen);
        isFullScreen.setChecked(CSettings.isFullScreen);
        isDisableSound=(CheckBox) findViewById(R.id.isDisableSound);
        isDisableSound.setChecked(CSettings.isDisableSound);
        isAutoAddPoints=(CheckBox) findViewById(R.id.isAutoAddPoints);
        isAutoAddPoints.setChecked(CSettings.isAutoAddPoints);
        
        Button PropButtonSave = (Button)findViewById(R.id.PropButtonSave);
        PropButtonSave.setOnClickListener(this);
        Button PropButtonCancel= (Button)findViewById(R.id.PropButtonCancel);
        PropButtonCancel.setOnClickListener(this);
        
        ArrayList<String> data = new ArrayList<String>();
        List<ITileSource> tileSources = null;
        tileSources=TileSourceFactory.getTileSources();
        int MapCurrentIndex=0;
         // Fills the spinner labels in tile-source order and remembers the position of the saved
         // provider. If the saved name matches the third source, MapCurrentIndex becomes 2. If
         // nothing matches, it stays 0 and the first source is shown.
         for (int i=0;i<tileSources.size();i++){
           data.add(tileSources.get(i).name());
           
           // MapProviderName is dereferenced here, so it must not be null when this screen opens.
           if (CSettings.MapProviderName.equals(tileSources.get(i).name()))
   			MapCurrentIndex=i;
         }
          
         // Создаем адаптер ArrayAdapter с помощью массива строк и стандартной разметки элемета spinner
         ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, data);
         // Определяем разметку для использования при выборе элемента
         adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

         // Применяем адаптер к элементу spinner
 		PMapProvider=(Spinner)findViewById(R.id.PMapProvider);
         PMapProvider.setAdapter(adapter);
         PMapProvider.setSelection(MapCurrentIndex);
        
    } 
    
    
    public void onClick(View v) 
    {
	switch (v.getId())
	{
		case R.id.PropButtonSave:
			//******************сохранение настоек из пропертей********************
			CSettings.isFullScreen= isFullScreen.isChecked();
			CSettings.isDisableSound=isDisableSound.isChecked();
			CSettings.isAutoAddPoints=isAutoAddPoints.isChecked();
			// getSelectedItem returns null when the spinner has no items, and in that case the
			// previously saved provider name is kept.
			String mapp=(String)PMapProvider.getSelectedItem();
			if (mapp!=null) 
			{
				CSettings.MapProviderName=mapp;
			}		
			//********при выходе сохраняем все проперти.**************************
			CSettings.saveSettings(this);
			// Save and Cancel both report IDM_PROP; only the result tells them apart (1 or
			// RESULT_CANCELED).
			CSettings.RETURN_ACTIVITY_CODE=CSettings.IDM_PROP;
			CSettings.RETURN_ACTIVITY_RESULT=1;
			finish();
		break;
		case R.id.PropButtonCancel:
			CSettings.RETURN_ACTIVITY_CODE=CSettings.IDM_PROP;
			CSettings.RETURN_ACTIVITY_RESULT=RESULT_CANCELED;
			finish();
		break;
	}
	}

    
    /**
     * Back closes the screen without saving and without writing RETURN_ACTIVITY_CODE or
     * RETURN_ACTIVITY_RESULT, so those fields keep whatever values they already had.
     */
    public void onBackPressed()
    {
    	finish();
    }

    @Override
	protected void onPause() {
		super.onPause();
		
		CSettings.PrintDebug("====>onPause AOTAXIPropActivity");
		// Cleared on pause so that no other code treats a screen in the background as the one on
		// top. onResume sets it again.
		CSettings.currentOnTopActivity=null;
	}

    @Override
	protected void onResume() {
		super.onResume();
		
		CSettings.currentOnTopActivity=this;
		CSettings.PrintDebug("====>onResume AOTAXIPropActivity");
	}
    
}
