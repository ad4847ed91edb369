package fi.bralanor.android.activities;

import fi.bralanor.android.R;

public class ShareLinkActivity extends BaseShareActivity {

    @Override
    protected void onStart()
    {
        // The share details are rebuilt from the current intent on every start.
        super.onStart();
        setContentView(R.layout.share_link);
        String shareDetails = refreshShareList(getIntent());
        setShareDetails(shareDetails);
    }
}
