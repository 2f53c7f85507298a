/*
 * Pager adapter for three fixed tabs (order, map and account), with each fragment held in its own
 * field and each tab constant from CSettings mapped to that field. InitAdapter creates any missing
 * fragments. AddFragment puts a given fragment into its slot and returns that slot's tab.
 * CountFragments tracks how many slots are filled, and getCount reports it.
 */
package com.brasalio.c_otaxi2;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class MainActivityPagerAdapter extends FragmentPagerAdapter {
	private Fragment OrderFragment = null;
	private Fragment MapFragment = null;
	private Fragment AccountFragment = null;
	/**
	 * Goes up only when a slot changes from null to a fragment, so it stays between 0 and 3.
	 */
	private int CountFragments = 0;
	Context mContext;
	
	public MainActivityPagerAdapter(FragmentManager fm, Context mContext) {
		super(fm);
		this.mContext = mContext;
	}

	public void InitAdapter(){
        
		// Fills only empty slots, so a repeated call neither recreates fragments nor counts them
		// twice.
		if (OrderFragment==null){
			OrderFragment = new MainMenuOrderFragment();
			CountFragments++;
		}
		
		if (MapFragment==null){
			MapFragment = new MainMapFragment_OSM();
			CountFragments++;
		}
		
		if (AccountFragment==null){
			AccountFragment = new MainMenuAccountFragment();
			CountFragments++;
		}
		
		if (CSettings.isPrintDebug) CSettings.PrintDebug("====>MainActivityPagerAdapter InitAdapter");
		
		
	}
	
    @Override
    public Fragment getItem(int position) {
    	Fragment ResultFragment = null;
    	// A position that matches no tab constant returns null.
    	switch(position){
    	  case CSettings.IDTAB_ORDER:
    		  ResultFragment = OrderFragment;
    	  break;
    
    	  case CSettings.IDTAB_MAP:
    		  ResultFragment = MapFragment;
    	  break;	  

    	  case CSettings.IDTAB_ACCOUNT:
    		  ResultFragment = AccountFragment;
      	  break;	  
    	  
    	  
    	}
        return ResultFragment;
    }
    @Override
    public int getCount() {
        return CountFragments;
    }    
    @Override
    public CharSequence getPageTitle(int position) {
        String TabTitle = null;
        switch(position){
    	case CSettings.IDTAB_ORDER:
    		TabTitle = mContext.getResources().getText(R.string.Order).toString();
    	break;

    	case CSettings.IDTAB_MAP:
    		TabTitle = mContext.getResources().getText(R.string.Map).toString();
    	break;
    	
    	case CSettings.IDTAB_ACCOUNT:
            TabTitle = mContext.getResources().getText(R.string.Account_page).toString();
    	break;
        }            
        // Positions without a tab constant get a 1-based fallback title, for example position 4
        // gives "Page 5".
        if (TabTitle!=null) return TabTitle;
        else  return "Page " + (position + 1);
    }
    
    
    /**
     * Replaces the fragment of the matching type and counts it only when its slot was empty. Any
     * other fragment type changes nothing and returns -1.
     */
    public int AddFragment(Fragment F){
    	int Tab=-1;
    	if ((F instanceof MainMenuOrderFragment)){
    		Tab=CSettings.IDTAB_ORDER;
			if (OrderFragment==null) CountFragments++;
    		else{
    			if (CSettings.isPrintDebug) CSettings.PrintDebug("====>MainActivityPagerAdapter AddFragment 0 exists");
    		}			
			OrderFragment = F;
		}
    	else if ((F instanceof MainMapFragment_OSM)){
    		Tab=CSettings.IDTAB_MAP;
			if (MapFragment==null) CountFragments++;
    		else{
    			if (CSettings.isPrintDebug) CSettings.PrintDebug("====>MainActivityPagerAdapter AddFragment 1 exists");
    		}			
			MapFragment = F;
		}
    	else if ((F instanceof MainMenuAccountFragment)){
    		Tab=CSettings.IDTAB_ACCOUNT;
			if (AccountFragment==null) CountFragments++;
    		else{
    			if (CSettings.isPrintDebug) CSettings.PrintDebug("====>MainActivityPagerAdapter AddFragment 2 exists");
    		}			
			AccountFragment = F;
		}
    	return Tab;
    }
}
