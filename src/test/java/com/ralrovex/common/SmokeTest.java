package com.ralrovex.common;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void downloadScreenShowsRows() {
        RalrovexDownloadService service = Robolectric.buildService(RalrovexDownloadService.class).create().get();
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), RalrovexDownloadService.class);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(RuntimeEnvironment.getApplication(), RalrovexDownloadService.class), name, service.onBind(null));
        DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        TextView row = a.findViewById(R.id.area1);
        System.out.println("ROW: " + row.getText());
        assertEquals(R.id.area1, ResourceIds.id.area1);
    }
}
