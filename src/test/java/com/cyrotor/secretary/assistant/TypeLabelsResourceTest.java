/*
 * Reads each of four type names' string resource through the Robolectric application context and
 * checks that it equals the inline label TypeLabels.of returns for the same type.
 */
package com.cyrotor.secretary.assistant;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The resources that aapt compiled are the ones the app's R names, read under Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TypeLabelsResourceTest {
    @Test
    public void typeLabelResourcesReadTheSameWordsAsTheInlineLabels() {
        Context context = RuntimeEnvironment.getApplication();
        for (String type : new String[]{"NOTE", "SCHEDULE", "PERSON", "EXPIRY"}) {
            // TypeLabels.resource gives a resource id, and getString resolves it against the
            // compiled resources.
            assertEquals(TypeLabels.of(type), context.getString(TypeLabels.resource(type)));
        }
    }
}
