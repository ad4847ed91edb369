/*
 * Shows the share link layout each time the activity starts, filled with share details rebuilt
 * from the intent that launched it.
 */
package fi.bralanor.android.activities;

import fi.bralanor.android.R;
import fi.bralanor.android.domain.ShareDetails;

import java.util.List;

public class ShareLinkActivity extends BaseShareActivity {

    @Override
    protected void onStart()
    {
        super.onStart();
        setContentView(R.layout.share_link);
        List<ShareDetails> shareDetails = refreshShareList(getIntent());
        setShareDetails(shareDetails);
    }
}
