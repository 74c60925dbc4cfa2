/*
 * Checks under Robolectric that the manifest's application is App and that starting it leaves the
 * bundled maps loaded in order, along with the pack and shop-marketing managers. It also checks
 * that no map is current before any map file exists.
 */
package com.galvovel.izurvive;

import com.galvovel.izurvive.activity.App;
import com.galvovel.izurvive.data.MapManagement;
import com.galvovel.izurvive.model.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAndLoadsTheBundledMaps() {
        // Robolectric builds the application named in the manifest before the test runs, so this
        // checks that App is the class registered there.
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);

        List<String> uids = new ArrayList<>();
        for (Map map : MapManagement.getMaps()) {
            uids.add(map.getUid());
        }
        // Compared as a list, so both the set of uids and their order matter.
        assertEquals(Arrays.asList("CSA", "DTO"), uids);
        assertNotNull(App.getPackManager());
        assertNotNull(App.getShopMarketingManager());
        // No map file is downloaded yet, so nothing is current.
        assertEquals(null, MapManagement.getCurrentMap());
    }
}
