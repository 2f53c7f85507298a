/*
 * Shows an account menu whose rows are chosen at runtime from the active taxi service's data.
 * UpdateMenu fills MenuItemTypes from index 0 with row type codes in a fixed order (routes, phone,
 * promo code, points) and leaves the remaining slots at 0. The adapter counts the nonzero codes
 * and renders each row by its code. onResume sets thisFragment and then rebuilds the menu, while
 * onPause clears it, so UpdateMenu calls made while paused do nothing. Clicking the routes row
 * opens the routes screen.
 */
package com.brasalio.c_otaxi2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

//==============================================================
public class MainMenuAccountFragment extends Fragment implements View.OnClickListener 
   {

   //-------------------------------------------------------------
  	   public MainMenuAccountFragment thisFragment=null;         
   //-------------------------------------------------------------
       private View rootView=null; 
       /**
        * List showing one row per nonzero entry of MenuItemTypes.
        */
       private ListView  ListViewA=null;
       
       /**
        * Row type codes by list position, where 0 marks an unused slot; at most four of the seven
        * slots are filled by UpdateMenu.
        */
       private int[] MenuItemTypes=null;
	   private final int    MenuItemTypesCount=7;
  
       AdapterMainMenuListClass adapter;

       //-------------------------------------------------------------
       @Override
       public View onCreateView(LayoutInflater inflater, ViewGroup container,
               Bundle savedInstanceState) 
         {
            rootView = inflater.inflate(R.layout.main_account_fragment, container, false); 

            ListViewA = (ListView) rootView.findViewById(R.id.MainMenuAccountListView);

            // Allocated here, before onResume's UpdateMenu writes into it, so every slot starts at
            // 0 and the list starts empty.
            MenuItemTypes=new int[MenuItemTypesCount];  
            
            //--- кастомный адаптер
            adapter = new AdapterMainMenuListClass(getActivity().getApplicationContext(), R.layout.main_menu_list_item);
            // The adapter reads MenuItemTypes directly rather than holding its own items.
            ListViewA.setAdapter(adapter);            
            //-----------------------
   	        ListViewA.setOnItemClickListener( new AdapterView.OnItemClickListener() 
           	 {                           
                 @Override
                 public void onItemClick(AdapterView<?> arg0, View v, int position, long id) 
	     	      {
               	    TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
               	    
               	    // MenuItemTypes holds type codes, not positions; only the routes row opens a screen
               	    // on click.
               	    switch (MenuItemTypes[position])
               	    {
               	      case CSettings.MainMenuAccountPoints: // "Баллы"
               	    	break;
               	    
               	      case CSettings.MainMenuAccountPROMOCODE: // "Промокод"
                       	break;
                   	
                   	  case CSettings.MainMenuAccountPhone: // "Телефон"
                   		break;
               	      
                   	  case CSettings.MainMenuAccountRoutes: // "Маршруты"
                         Intent i = new Intent(getActivity(), COTAXI_ROUTES_ActivityClass.class);
                         startActivity(i);
                      	break;
                     } 
	             } 
           	 });
            //-----------------------
             return rootView; 
           }

       //-------------------------------------------------------------
       @Override
       public void onClick(View v)
        {
       	  switch(v.getId())
       	  { 
      	  } 
       	
       	}
       //-------------------------------------------------------------------------------
       public void UpdateMenu()
       {
         if (thisFragment==null) return;

         CSettings.PrintDebug("====>MainMenuAccountFragment UpdateMenu");
         
     	 TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
      	 TLPSrc pLPSrc;
       	 int Count=0;
         
         // Zeroing every slot first removes rows whose condition no longer holds, e.g. a promo
         // code that became empty.
         for (int I=0;I<MenuItemTypesCount;I++)
          MenuItemTypes[I]=0;  
           
   	     if (pUltraTaxi!=null)
   	     {
   	    	// The source is looked up by the saved source and city preferences; it may be null,
   	    	// and both uses below check for that.
   	    	pLPSrc=pUltraTaxi.CityList.getLPSrcByKey(CSettings.PrefLPSrc, CSettings.PrefCity);

   	    	// Routes are offered only when the source enables them and the service has at least
   	    	// one saved route.
   	    	if ((pLPSrc!=null)&&(pLPSrc.isWEBShowRoutes)&&(pUltraTaxi.Routes.size()>0))
         	 {
       	      // Count advances only on a filled slot, so the codes stay contiguous, e.g. phone and
       	      // points alone give [Phone, Points, 0, 0, 0, 0, 0] and two rows.
       	      MenuItemTypes[Count++]=CSettings.MainMenuAccountRoutes; // Маршруты
         	 }
   	    	
   	    	if (pUltraTaxi.PHONE.length()>0)
  	    	 {
   	    	  MenuItemTypes[Count++]=CSettings.MainMenuAccountPhone; // Телефон
  	    	 }
       	  
   	    	if (pUltraTaxi.PROMOCODE.length()>0)
   	    	 {  
   	    	  MenuItemTypes[Count++]=CSettings.MainMenuAccountPROMOCODE; // Промокод
   	    	 }
   	         
   	      if ((pLPSrc!=null)&&(pLPSrc.isWEBShowPoints))
           {
             MenuItemTypes[Count++]=CSettings.MainMenuAccountPoints;  // Баллы
           }   
         
   	     }
   	     
         // Makes the list call getCount again and redraw its rows from the rebuilt array.
         adapter.notifyDataSetChanged();   	     
      	 CSettings.PrintDebug("====>UpdateMenuAccount");
       }
       //---------------------------------------------------------------------------
       @Override
       public void onResume() 
 	     {
 		  super.onResume();
  	      CSettings.PrintDebug("====>onResume MainMenuAccountFragment");
          thisFragment=this;
          
          UpdateMenu();   	 
  	     }
 	   //-------------------------------------------------------------
 	    @Override
 	    public void onPause() 
 	    {
 	      super.onPause();
   	      CSettings.PrintDebug("====>onPause MainMenuAccountFragment");
   
	      thisFragment=null;
 	    }
      
       //=====================================================================================
       public void showLoadData()
       {
    	 if (thisFragment==null) return;
       }
      //=====================================================================================
       public class AdapterMainMenuListClass extends ArrayAdapter<Integer> 
       {
    	  /**
    	   * These three fields are overwritten on every getView call and end up pointing at the
    	   * views of the last row bound.
    	   */
    	  private TextView value;
    	  private TextView name;
    	  private ImageView icon;

          private Context ctx=null;
    	 //------------------------------------------
    	 public AdapterMainMenuListClass(Context context, int textViewResourceId)
         {
              super(context, textViewResourceId);
              ctx = context;
         } 
    	 //------------------------------------------
    	 @Override
    	 public int getCount()
         {
    	   // Counts positive codes; because UpdateMenu fills the array contiguously from 0,
    	   // positions 0 to Count-1 all hold real codes.
    	   int Count=0;
    	   
    	   for (int I=0;I<MenuItemTypesCount;I++)
    	    if (MenuItemTypes[I]>0)
    	    {
    	      Count++;
    	    }
    	        
           return Count;
         }
         //------------------------------------------
         @Override
		 public Integer getItem(int index)
          {
            // Returns the row type code, not a label or a position.
            return MenuItemTypes[index];
          }
         //------------------------------------------
         @Override
         public View getView(int position, View convertView, ViewGroup parent) 
          {
        	// A recycled row is reused as is; a fresh one is inflated only when convertView is
        	// null.
        	View row = convertView;
        	
            TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
        	
            if (row == null)
             {
              LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
              row = inflater.inflate(R.layout.main_menu_list_item, parent, false);
             }

            // имя
            name = (TextView) row.findViewById(R.id.name);

            value = (TextView) row.findViewById(R.id.value_item);
            
            icon = (ImageView) row.findViewById(R.id.icon);
            
            String POINTS=""; 
          
            // Each row is filled according to its type code, so rows differ only in icon and
            // texts.
            switch (MenuItemTypes[position]) 
             {
	 	           // Баллы
	 	       case CSettings.MainMenuAccountPoints:
	 	    	   icon.setImageResource(R.drawable.mainscreen_discount);
	 	    	   
	 	    	 if (pUltraTaxi!=null)
				  {
					POINTS="";
					// A balance of 0 leaves the name text empty instead of showing ": 0".
					if (pUltraTaxi.POINTS!=0) POINTS=" "+getText(R.string.Available_points).toString()+": "+Integer.toString(pUltraTaxi.POINTS);
					
					name.setText(POINTS);
					// Включен ли автоматический ввод баллов для оплаты поездок  
					if (CSettings.isAutoAddPoints) value.setText(getText(R.string.auto_add_points).toString()); 
	 		                 else value.setText(getText(R.string.dont_use_points).toString());
				  } else 
				     {
				    	// Without an active service the row shows a placeholder in place of the
				    	// balance.
				    	name.setText(getText(R.string.Available_points).toString()+": ---");
				    	value.setText("");	
				     }
				  break;

	 	       case CSettings.MainMenuAccountPROMOCODE: // Промокод
   	    	   icon.setImageResource(R.drawable.mainscreen_promocode);
   	    	 // Shows the promo code, or a placeholder when there is no active service.
   	    	 if (pUltraTaxi!=null) name.setText(getText(R.string.PromoCode).toString()+": "+pUltraTaxi.PROMOCODE);
   				  else name.setText(getText(R.string.PromoCode).toString()+": ---");
                 // The value text is cleared because a recycled row may still hold another row's
                 // text.
                 value.setText("");
                 break;
                 
	 	       case CSettings.MainMenuAccountPhone: // Телефон
     	    	   icon.setImageResource(R.drawable.mainscreen_phone);
     	    	   // name
     	    	   if (pUltraTaxi!=null) name.setText(pUltraTaxi.PHONE);
     				  else name.setText(getText(R.string.PhoneHint).toString()+": ---");
     	    	   // value
     	    	   if (pUltraTaxi!=null)
     	    	     value.setText(getText(R.string.OrdersCount).toString()+": "+pUltraTaxi.ORDERCOUNT+
     	    			         " "+getText(R.string.OrdersFail).toString()+": "+pUltraTaxi.ORDERCOUNTFAIL);
     	    	   else value.setText("");
			       break;    	    
	 	    	   
	 	       case CSettings.MainMenuAccountRoutes: // Маршруты
     	    	   icon.setImageResource(R.drawable.mainscreen_routes);
     	    	   // Shows the number of saved routes, or a placeholder without an active service.
     	    	   if (pUltraTaxi!=null)
     	    	   {
     	    	     name.setText(getText(R.string.FavoriteRoutes).toString()+": "+Integer.toString(pUltraTaxi.Routes.size()));
     	    	   } else name.setText(getText(R.string.FavoriteRoutes).toString()+": ---");
     	    	   value.setText(getText(R.string.ClickToSelect).toString());
			       break;    	    

             }            
            
            // Returns the bound row, which is either reused or freshly inflated.
            return row;
          }    //-------------------------------------
        
      } // class AdapterMainMenuListClass
    }
 //==============================================================
