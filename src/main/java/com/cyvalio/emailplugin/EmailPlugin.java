/*
 * Opens the device's email composer with a subject, recipients and HTML body, reporting the
 * outcome through callbacks. Callers use the single shared instance and must set the static
 * mainActivity first, since composeEmail launches the intent from it. sendEmail stores the
 * callbacks in static fields and then calls composeEmail. The success callback fires once the
 * composer activity starts without throwing, not when the mail is actually sent.
 */
package com.cyvalio.emailplugin;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;

public class EmailPlugin {

    private final static EmailPlugin ourInstance = new EmailPlugin();

    public static EmailPlugin getInstance() {
        return ourInstance;
    }

    public  static Activity mainActivity;
    public interface SendEmailSuccessCallback {
        void onSendEmailSuccess();
    }
    public interface SendEmailFailureCallback {
        void onSendEmailFailure();
    }
    public static SendEmailSuccessCallback successCallback;
    public static SendEmailFailureCallback failureCallback;

    public void sendEmail(String aSubject, String aRecipients, String aContent, SendEmailSuccessCallback aSuccessCallback, SendEmailFailureCallback aFailureCallback){
        successCallback = aSuccessCallback;
        failureCallback = aFailureCallback;
        // Exactly one callback runs, and only if it is non-null.
        if(composeEmail(aSubject, aRecipients, aContent)){
            if(successCallback != null){
                successCallback.onSendEmailSuccess();
            }
        }else if(failureCallback != null){
            failureCallback.onSendEmailFailure();
        }
    }

    private boolean composeEmail(String aSubject, String aRecipients, String aContent){
        try{
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/html");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, aRecipients.split(","));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, aSubject);
            // Converts the HTML markup into styled text, which is what the receiving app gets as
            // its body.
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(aContent, Html.FROM_HTML_MODE_LEGACY));
            mainActivity.startActivity(emailIntent);
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }
}
