/*
 * Wraps a Context to start activities that call a number, open a text-message composer and offer a
 * mail chooser. dialPhone and sendSms ignore any Throwable from building or starting the intent,
 * while sendEmail lets exceptions reach the caller.
 */
package com.fenrora.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentHelper {
	Context context;
	public IntentHelper(Context context) {
		this.context = context; 
	}
	
	public void dialPhone(String phoneNumber)
	{
		try
		{
		    Intent i = new Intent();
		    // ACTION_CALL places the call directly instead of opening the dialer, so it needs the
		    // CALL_PHONE permission; the empty catch hides a refusal.
		    i.setAction(Intent.ACTION_CALL);
		    i.setData(Uri.parse("tel:" + phoneNumber));
		    context.startActivity(i);
		}
		catch (Throwable t)
		{
			
		}
	}
    
	public void sendSms(String smsNumber, String smsText)
	{
		try
		{
			Intent i = new Intent();
		    Intent msg=new Intent(Intent.ACTION_VIEW  , Uri.parse("tel:12345"));
		    msg.putExtra("sms_body", smsText);
		    msg.putExtra("address", smsNumber);
	        // The mms-sms type, together with the address and sms_body extras, asks the messaging
	        // app to open with the recipient and text filled in.
	        msg.setType("vnd.android-dir/mms-sms");
		    context.startActivity(msg);
		}
		catch (Throwable t)
		{
			
		}
	}
	
	public void sendEmail(String email, String subject)
	{
		 Intent intent = new Intent("android.intent.action.SEND");
		 String[] recipients = { "user@mail.example" };
		 String[] ccRecipients = { "user@mail.example" };
		 intent.putExtra("android.intent.extra.EMAIL", recipients); 
		 intent.putExtra("android.intent.extra.CC", ccRecipients); 
		 intent.putExtra("android.intent.extra.TEXT", "body");
		 intent.putExtra("android.intent.extra.SUBJECT", "subject");
		 intent.setType("message/rfc822");
		 // createChooser lets the user pick which installed app handles the message/rfc822 intent.
		 context.startActivity(Intent.createChooser(intent, "Choose Email Client"));
	}
}
