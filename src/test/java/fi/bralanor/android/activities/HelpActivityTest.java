/*
 * Follows the settings menu's help entry to the help page and checks the page's title and text. It
 * then checks that the next-steps page shows its text, and that its button finishes the page and
 * starts the upload gallery.
 */
package fi.bralanor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ActionMenuView;
import android.widget.Button;
import android.widget.TextView;

import fi.bralanor.android.R;
import fi.bralanor.android.SignedInPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void helpAndNextStepsShowTheirPages() throws Exception {
        Application app = SignedInPhone.signedIn();

        // the menu's help item opens the help page
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // ViewImageActivityTest.find locates the action bar's menu view in the window, and
        // performIdentifierAction routes the help id as a tap would.
        ViewImageActivityTest.find(settings.getWindow().getDecorView(), ActionMenuView.class).getMenu()
                .performIdentifierAction(R.id.menuitem_help, 0);
        Intent help = shadowOf(settings).getNextStartedActivity();
        // Building the page from the started intent gives it exactly the extras the menu sent.
        HelpActivity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertEquals(app.getString(R.string.faq), page.getSupportActionBar().getTitle());
        // The text view found in the content must hold the help string in full.
        assertEquals(app.getString(R.string.help_text),
                ViewImageActivityTest.find(page.findViewById(android.R.id.content), TextView.class).getText().toString());

        // the next steps page goes on to home
        NextStepsActivity next = Robolectric.buildActivity(NextStepsActivity.class).setup().get();
        assertEquals(app.getString(R.string.next_steps_text),
                ViewImageActivityTest.find(next.findViewById(android.R.id.content), TextView.class).getText().toString());
        Button go = ViewImageActivityTest.find(next.findViewById(android.R.id.content), Button.class);
        assertEquals(app.getString(R.string.next), go.getText().toString());
        go.performClick();
        // One click both finishes this page and starts UploadActivity.
        assertTrue(next.isFinishing());
        assertEquals(UploadActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }
}
