/*
 * Base page fragment with a caption, a page type and a root view for subclasses. Its helpers ask
 * the host screen to redraw the tabs or switch tab by broadcasting a "TCPMsg" intent carrying
 * TabsUpdate or TabChange.
 */
package com.brasalio.c_otaxi2;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

public class TFragmentPage extends Fragment 
{
	public TFragmentPage thisFragment = null;
	
	String Caption = "Page";  //название страници
	int Type = 0; 			  //тип страницы
	
	protected View rootView = null;

	protected void TabsUpdate()//============================================================
	{
		Intent i = new Intent("TCPMsg")
	            .putExtra("TabsUpdate",true);
			  CSettings.SendBroadCast(i);
	}
	protected void TabChange(int Tab)//============================================================
	{
		Intent i = new Intent("TCPMsg")
	            .putExtra("TabChange",Tab);
			  CSettings.SendBroadCast(i);
	}
		
}
