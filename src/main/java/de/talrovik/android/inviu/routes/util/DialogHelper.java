/*
 * Builds and shows custom-layout dialogs with one button or with Yes and No buttons, styling the
 * border and buttons with drawables from the locale manager. Both methods run the same steps in
 * order: apply locale settings, set the layout, style it, fill in the texts, wire the listeners
 * and show the dialog. Any exception is logged and null is returned, so callers must handle a null
 * dialog.
 */
package de.talrovik.android.inviu.routes.util;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;

public class DialogHelper 
{		
	public static Dialog showMessageDialog(Context context, String title, String message, String button, OnClickListener listener)
	{	
		try
		{
			AppMain.applyLocaleSettings(context, null);
			
			// The translucent, untitled platform theme leaves the layout's own border and title
			// view as the only frame.
			final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.dialogex_dialog);
					
			// set border of dialog			
			LinearLayout llBorder = (LinearLayout)dialog.findViewById(R.id.llBorder);
			llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));	
			
			// set controls
			TextView txtTitle = (TextView)dialog.findViewById(R.id.txtTitle);
			txtTitle.setText(title);
	
			// set text
			TextView txtMessage = (TextView)dialog.findViewById(R.id.txtMessage);
			// The message is rendered as HTML only if it contains "BR/" in any case: "A<br/>B"
			// becomes "A<BR/>B" when upper-cased, matches, and shows as two lines, while
			// "<b>A</b>" has no match and its tags are shown as plain text. A null message throws
			// here, and the catch below turns that into a null return.
			if (message.toUpperCase().contains("BR/"))
			{
				txtMessage.setText(Html.fromHtml(message));
			}
			else
			{
				txtMessage.setText(message);
			}
			
			Button btnButton = (Button)dialog.findViewById(R.id.button);
			btnButton.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
			btnButton.setText(button);
			
			// A supplied listener replaces the default dismiss, so it must close the dialog
			// itself; the caller can do that through the returned dialog.
			if (listener != null)
			{
				btnButton.setOnClickListener(listener);
			}
			else
			{
				btnButton.setOnClickListener(
					new OnClickListener()
					{                                                    	        	
		            	public void onClick(View v) 
		            	{	            		
		            		dialog.dismiss();
		            	}            	   	            	
					}
				);
			}
			
			// The dialog is already visible when it is returned.
			dialog.show();
			
			return dialog;
		}
		catch (Exception ex)
		{
			AppMain.logException(ex);
			return null;
		}
	}
	
	
	public static Dialog showYesNoDialog(Context context, String title, String message, String textYes, OnClickListener listenerYes, String textNo, OnClickListener listenerNo)
	{			
		try
		{
			AppMain.applyLocaleSettings(context, null);
			
			final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);
					
			// set border of dialog			
			LinearLayout llBorder = (LinearLayout)dialog.findViewById(R.id.llBorder);
			llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));	
			
			
			// set controls
			TextView txtTitle = (TextView)dialog.findViewById(R.id.txtTitle);
			txtTitle.setText(title);
	
			// set text
			TextView txtMessage = (TextView)dialog.findViewById(R.id.txtMessage);
			if (message.toUpperCase().contains("BR/"))
			{
				txtMessage.setText(Html.fromHtml(message));
			}
			else
			{
				txtMessage.setText(message);
			}
			
			Button btnYes = (Button)dialog.findViewById(R.id.btnYes);
			btnYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
			btnYes.setText(textYes);
			
			// With a null Yes listener the button gets no handler, so tapping it leaves the dialog
			// open.
			if (listenerYes != null) btnYes.setOnClickListener(listenerYes);
			
			Button btnNo = (Button)dialog.findViewById(R.id.btnNo);
			btnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
			btnNo.setText(textNo);
			
			// As with the single button, only a missing No listener falls back to dismissing the
			// dialog.
			if (listenerNo != null)
			{
				btnNo.setOnClickListener(listenerNo);
			}
			else
			{
				btnNo.setOnClickListener(
					new OnClickListener()
					{                                                    	        	
		            	public void onClick(View v) 
		            	{	            		
		            		dialog.dismiss();
		            	}            	   	            	
					}
				);
			}
			
			dialog.show();
			
			return dialog;
		}
		catch (Exception ex)
		{
			AppMain.logException(ex);
			return null;
		}
	}	




}
