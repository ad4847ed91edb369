package fi.bralanor.android.activities;

/**
 * Base of the help and next-steps screens. Each sets its layout in onStart and then calls
 * commonInitializeView().
 */
public class BaseHelpActivity extends BaseActivity {

    /**
     * The help layouts hold no views that the code looks up or binds, so there is nothing more to
     * set up here.
     */
    protected void commonInitializeView() {
    }
}
