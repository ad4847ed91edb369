package fi.bralanor.android.activities;

/**
 * Shown after the account's view setup: the next steps, with continue leading home.
 */
public class CreateAcctHelpActivity extends NextStepsActivity {
}
