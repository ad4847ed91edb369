package fi.bralanor.android.activities;

/**
 * Last screen of the mobile-first registration: the next steps, with continue leading home.
 */
public class InfoActivity extends NextStepsActivity {
}
