/*
 * Shows the help screen with its title, setting it up only on the first onStart of each instance.
 */
package fi.bralanor.android.activities;

import fi.bralanor.android.R;

public class HelpActivity extends BaseHelpActivity {

    /**
     * Starts false for each new instance, so a recreated activity sets up its view again.
     */
    private boolean mViewInitialized;

    @Override
    protected void onStart() {
        super.onStart();

        if (mViewInitialized) {
            return;
        }
        mViewInitialized = true;

        // Layout and title are set on the first start only.
        setContentView(R.layout.help_activity);
        
        getSupportActionBar().setTitle(getString(R.string.faq));
        
        commonInitializeView();
        
        getSupportActionBar().setDisplayShowHomeEnabled(false);

    }



}
