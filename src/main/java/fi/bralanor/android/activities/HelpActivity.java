package fi.bralanor.android.activities;

import fi.bralanor.android.R;

public class HelpActivity extends BaseHelpActivity {

    @Override
    protected void onStart() {
        super.onStart();

        // Layout and title are set on every start, not only on creation.
        setContentView(R.layout.help_activity);
        
        getSupportActionBar().setTitle(getString(R.string.faq));
        
        commonInitializeView();
        
        getSupportActionBar().setDisplayShowHomeEnabled(false);

    }



}
