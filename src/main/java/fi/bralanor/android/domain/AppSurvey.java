/*
 * Decides on each launch whether to show a survey dialog, and handles the user's answer.
 * appLaunched reads launch, upload and first-launch values from the given preferences and sets the
 * eligibility flags that later tell the remind button to defer or reset. It calls showSurveyDialog
 * when a threshold is reached or when forced. showSurveyDialog shows the dialog only for some
 * languages and writes the user's choice to a preferences file opened by name. The dialog and both
 * flags are shared between these steps, so appLaunched must run before showSurveyDialog.
 */
package fi.bralanor.android.domain;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import fi.bralanor.android.R;

import java.util.Locale;

public class AppSurvey {
	/**
	 * Created in appLaunched whenever the survey is not suppressed or is forced; showSurveyDialog
	 * uses it without a null check.
	 */
	public Dialog dialog;
	
	/**
	 * Kept for the branch below; a forced show skips every launch, time and upload check.
	 */
	private boolean forceShow = false;

	/**
	 * Flag to indicate a deferred survey may be shown next
	 */
	private boolean deferEligible= false;
	
	/**
	 * Flag to indicate an "I don't care" survey show be shown next
	 */
	private boolean finalSurveyEligible = false;
	
	public void appLaunched(final Context mContext, 
			boolean forceShow, SharedPreferences prefs,
			long launch_count) {
		
		this.forceShow = forceShow;
		
		// Will not show if 'Do not show Again' is ticked
		if (!prefs.getBoolean("dontsurveyagain", false) || forceShow) {
	        // True after the user chose later in the first survey window; it blocks the first
	        // window but not the second.
	        boolean deferredToSecondSurvey = prefs.getBoolean("deferto2ndsurvey", false);
			Editor editor = prefs.edit();
        	dialog = new Dialog(mContext, R.style.dialogRate);
			// Zero means no first launch is recorded yet, so the current time is stored and the
			// waiting periods start now.
			long date_firstLaunch = prefs.getLong("date_firstLaunch", 0);
			if (date_firstLaunch == 0) {
            	date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstLaunch", date_firstLaunch);
			}
            long upload_count = prefs.getLong("upload_count", 0);
            
            // First show on 5th launch and three or more days later
            // 1 Day in ms is 86400000
            final long DAY_IN_MS = 3600 * 1000 * 24;
            long widerPeriod = 14 * DAY_IN_MS;
            long firstUploadMileStone = 3 * DAY_IN_MS;

            /**
             * Reasons for showing a survey
             * 
             * 1. From launch 5 on, at least three days after first launch and 5 uploads, unless deferred.
             * 2. From launch 20 on, at least 14 days after first launch and 20 uploads.
             */
            if (this.forceShow == true) {
            	showSurveyDialog(mContext);
            } else {
            	// The second window is checked first, so from launch 20 on the first-window rule
            	// no longer applies. Example: launch 25, first launch 15 days ago and 10 uploads
            	// marks finalSurveyEligible but shows nothing until uploads reach 20.
            	if (launch_count >= 20) {
            		final long detailedSurveyPeriod =  widerPeriod;
            		if (System.currentTimeMillis() >= (date_firstLaunch + detailedSurveyPeriod)) {
            			finalSurveyEligible = true;
                		if (upload_count >= 20) {
                        	showSurveyDialog(mContext);
                		}
                	}
            	} else if (launch_count >= 5
            			&& System.currentTimeMillis() >= (date_firstLaunch + firstUploadMileStone)) {
    				// Set once the launch and time limits pass, even with too few uploads, so a
    				// later tap on remind records the deferral. Example: launch 6, first launch 4
    				// days ago, 5 uploads and no deferral shows the dialog.
    				deferEligible = true;
                	if (upload_count >= 5 && !deferredToSecondSurvey)
                	{
                		showSurveyDialog(mContext);
                	}
            	}
            }
 
            // Stores the first-launch time if it was just set; the counters are not changed here.
            editor.commit();
        }
	}

	/**
	 * Only languages whose code contains "ja", "jp" or "en" get the dialog; for any other language
	 * the method returns before building it, so nothing is shown.
	 */
	public void showSurveyDialog(final Context mContext) {
		
	      // Take survey only when language is Japanese or English
	      String language = Locale.getDefault().getLanguage();
	      if (!language.equals(java.util.Locale.JAPAN)
	          && !language.equals(java.util.Locale.JAPANESE)
	          && !language.contains("ja") && !language.contains("jp")
	          && !language.contains("en")) {
	        return;
	      }
	      
	      dialog.setContentView(R.layout.app_survey);
	      
	      Button surveyButton = (Button) dialog
	          .findViewById(R.id.btnTakeSurvey);
	      surveyButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	          Editor editor = mContext.getSharedPreferences(
	            "eyefi", 0).edit();
	          if (editor != null) {
	            editor.putBoolean("dontsurveyagain", true);
	            editor.commit();
	          }
	          dialog.dismiss();
	          
	          String surveyURL = "";
	          
	          // For different survey URL based on language.
	          String language = Locale.getDefault().getLanguage();
	          // The same language test picks the link: Japanese codes get the ja survey, and every
	          // other code that passed the earlier check gets the English one.
	          if (language.equals(java.util.Locale.JAPAN)		// Japan
	            || language.equals(java.util.Locale.JAPANESE)	// Japanese
	            || language.contains("ja") || language.contains("jp")) {
	            
	            surveyURL = "http://survey.example/go/survey/mobi_satisfaction_android?lang=ja";
	          } else {
	            surveyURL = "http://survey.example/go/survey/mobi_satisfaction_android?lang=en"; // For non-Japanese, use English.
	          }
	          
	          Intent intent = new Intent(Intent.ACTION_VIEW, Uri
	            .parse(surveyURL));
	          mContext.startActivity(intent);
	        }
	      });
	      
	      Button laterButton = (Button) dialog.findViewById(R.id.btnRemind);
	      laterButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	          Editor editor = mContext.getSharedPreferences(
	            "eyefi", 0).edit();
	          if (editor != null) {
	        	// In the first window, remind only sets the deferral flag, so the first-window
	        	// rule stops showing the dialog and the next chance comes from launch 20.
	        	if (deferEligible) {
	        		editor.putBoolean("deferto2ndsurvey", true);
	        	} else if (finalSurveyEligible) {
		            // In the second window, remind zeroes the counters and clears the deferral, so
		            // the whole cycle starts again from a fresh first launch.
		            editor.putLong("launch_count", 0);
		            editor.putLong("date_firstLaunch", 0);
		            editor.putLong("upload_count", 0);
		            editor.putBoolean("deferto2ndsurvey", false);
	        	}
	            // When neither flag is set, as on a forced show before any window opens, remind
	            // writes nothing and just dismisses.
	            editor.commit();
	          }
	          dialog.dismiss();
	        }
	      });
	      
	      Button cancelButton = (Button) dialog.findViewById(R.id.btnDontshow);
	      cancelButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	          Editor editor = mContext.getSharedPreferences(
	            "eyefi", 0).edit();
	          if (editor != null) {
	            // Same stored effect as taking the survey: no further survey unless forced.
	            editor.putBoolean("dontsurveyagain", true);
	            editor.commit();
	          }
	          dialog.dismiss();
	        }
	      });
	      dialog.show();
	}

	/**
	 * Does nothing when no dialog was created; the context argument is not used.
	 */
	public void closeDialog(final Context context) { 	
		if(dialog != null) {
			dialog.dismiss();
		}
	}

}
