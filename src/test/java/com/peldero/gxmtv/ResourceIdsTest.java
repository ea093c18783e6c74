/*
 * Walks every nested class of R by reflection. For each field whose name resolves through
 * Resources.getIdentifier, it asserts that the compiled id and the looked-up id match, and that
 * the id resolves back to the same qualified name. Style names use dots in resources but
 * underscores in R fields, hence the replace. Fields that resolve to 0 are skipped, and the final
 * count of more than 100 guards against a loop that silently matched nothing.
 */
package com.peldero.gxmtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    /** Every resource shipped under an R.java name has exactly the id R.java gives it. */
    @Test
    public void shippedResourcesHaveTheIdsOfRJava() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int shipped = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                String name = type.getSimpleName().equals("style")
                        ? field.getName().replace('_', '.') : field.getName();
                // Lookups use the fixed package "com.peldero.gxmtv"; getIdentifier returns 0 for
                // names it cannot find.
                int byName = res.getIdentifier(name, type.getSimpleName(), "com.peldero.gxmtv");
                if (byName != 0) {
                    shipped++;
                    assertEquals(type.getSimpleName() + "/" + name, field.getInt(null), byName);
                    assertEquals("com.peldero.gxmtv:" + type.getSimpleName() + "/" + name,
                            res.getResourceName(field.getInt(null)));
                }
            }
        }
        assertTrue("shipped " + shipped, shipped > 100);
    }
}
