/*
 * Finds every generated view-binding class by listing the class files next to ActivityHomeBinding,
 * then calls each class's static inflate reflectively with a themed context. Failures are
 * collected instead of thrown, so a single run reports every broken binding in the assertion
 * message. The number of successful inflations must equal the fixed expected total.
 */
package com.cyrotor.secretary.databinding;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import com.cyrotor.secretary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Every view-binding class inflates its layout and finds each view it binds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutBindingsTest {
    @Test
    public void everyBindingInflatesItsOwnLayout() throws Exception {
        // The app theme wraps the application context, so layouts that resolve theme attributes
        // can inflate.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Secretary);
        LayoutInflater inflater = LayoutInflater.from(context);
        // This is the directory holding the compiled binding classes; new File only accepts a file
        // URI, so the classes must be loaded from a directory on disk.
        File directory = new File(getClass().getResource("ActivityHomeBinding.class").toURI()).getParentFile();
        List<String> failures = new ArrayList<>();
        int inflated = 0;
        for (String name : directory.list()) {
            if (!name.endsWith("Binding.class")) continue;
            Class<?> type = Class.forName(getClass().getPackageName() + "." + name.replace(".class", ""));
            try {
                FrameLayout parent = new FrameLayout(context);
                try {
                    Method inflate = type.getMethod("inflate", LayoutInflater.class, ViewGroup.class, boolean.class);
                    inflate.invoke(null, inflater, parent, false);
                } catch (NoSuchMethodException merge) {
                    // Bindings for merge-rooted layouts only have the two-argument inflate, which
                    // takes the parent directly.
                    type.getMethod("inflate", LayoutInflater.class, ViewGroup.class).invoke(null, inflater, parent);
                }
                inflated++;
            } catch (Exception error) {
                // Reflection wraps the real failure in InvocationTargetException, so its cause is
                // reported whenever one exists.
                Throwable cause = error.getCause() == null ? error : error.getCause();
                failures.add(type.getSimpleName() + ": " + cause);
            }
        }
        // The failures, joined by newlines, become the message that is shown when the count is
        // off.
        assertEquals(String.join("\n", failures), 97, inflated);
    }
}
