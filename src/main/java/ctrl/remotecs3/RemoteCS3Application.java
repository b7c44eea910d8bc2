/*
 * Turns on ACRA crash reporting when the application process starts, with a dialog whose texts and
 * icon come from resources.
 */
package ctrl.remotecs3;

import android.app.Application;
import android.content.Context;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * DIALOG mode asks the user before a report is sent and offers a comment field. The toast and
 * dialog texts are taken from these string resources.
 */
@ReportsCrashes(      
		formKey = "",
		mailTo = "crash-reports@mail.example",
		mode = ReportingInteractionMode.DIALOG,
		                
		resDialogText = R.string.crash_dialog_text,
		resDialogTitle = R.string.crash_dialog_title,
		resDialogIcon = android.R.drawable.ic_dialog_info,		
		resToastText = R.string.crash_toast_text, 
		resDialogCommentPrompt = R.string.crash_dialog_comment_prompt, 
		resDialogOkToast = R.string.crash_dialog_ok_toast
		)

public class RemoteCS3Application extends Application {
	@Override	    
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
	
	@Override
	public void onCreate() {
	    super.onCreate();
		// Called after super.onCreate, so the ACRA configuration above applies from application
		// start.
		ACRA.init(this);
	}
}
