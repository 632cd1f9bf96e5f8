/*
 * Robolectric test that opens the help screen through AppTestSupport and checks that the first
 * child of its root content view is a TextView showing the help string resource, which must not be
 * empty.
 */
package ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.see4soft.soundplayer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @After
    public void tearDown() {
        // Clears what AppTestSupport keeps between tests, so the next test starts from the same
        // state.
        AppTestSupport.reset();
    }

    @Test
    public void helpScreenShowsTheHelpText() {
        HelpActivity screen = AppTestSupport.open(HelpActivity.class, null).get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        TextView text = (TextView) content.getChildAt(0);
        assertEquals(screen.getString(R.string.help_text), text.getText().toString());
        // The equality alone would pass if both strings were empty, so this also proves the
        // resource holds text.
        assertTrue(text.getText().length() > 0);
    }
}
