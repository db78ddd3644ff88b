/*
 * Checks that city lookup by id tolerates case, spaces and hyphens, while lookup by name only
 * trims.
 */
package com.ixvifen.adhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CityTest {
    @Test
    public void idLookupIsNormalisedAndNameLookupIsExact() {
        assertEquals("بورسعيد", City.findById(" Port-Said ").name);
        assertEquals("new_york", City.findById("New York").id);
        assertNull(City.findById("paris"));
        assertEquals("cairo", City.findByName(" القاهرة ").id);
        assertNull(City.findByName("Cairo"));
    }
}
