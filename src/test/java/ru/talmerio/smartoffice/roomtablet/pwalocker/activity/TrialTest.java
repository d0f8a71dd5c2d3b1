package ru.talmerio.smartoffice.roomtablet.pwalocker.activity;

import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import ru.talmerio.smartoffice.roomtablet.pwalocker.R;

@RunWith(RobolectricTestRunner.class)
public class TrialTest {
    @Test
    public void starts() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("APP " + a.getApplication().getClass() + " " + ((TextView) a.findViewById(R.id.text_view_locker_state)).getText());
    }
}
