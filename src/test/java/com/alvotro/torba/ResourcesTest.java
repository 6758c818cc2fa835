/*
 * Checks under Robolectric that the manifest's application class is App and that a compiled layout
 * inflates under the app theme, with the connection header taking its title and icon from its
 * attributes.
 */
package com.alvotro.torba;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import com.alvotro.torba.databinding.FragmentPrefBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void manifestAppAndCompiledLayoutLoad() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // Pins the generated id of R.string.app_name to this exact value, so a change in the
        // compiled resource numbering fails the test.
        assertEquals(2131820577, R.string.app_name);
        // The layout is inflated through a ContextThemeWrapper over the App instance, so its theme
        // attributes resolve against AppTheme.
        ContextThemeWrapper themed = new ContextThemeWrapper(App.get(), R.style.AppTheme);
        FragmentPrefBinding binding = FragmentPrefBinding.inflate(LayoutInflater.from(themed));
        // HeaderLayout reads its styleable by index: the title attribute lands in its text.
        android.widget.TextView title = binding.headerConnection.findViewById(R.id.titleText);
        android.widget.ImageView icon = binding.headerConnection.findViewById(R.id.iconImage);
        // Both checks pass only if the header copied the title text and the icon drawable from the
        // layout's attributes into its child views.
        assertFalse(title.getText().toString().isEmpty());
        assertNotNull(icon.getDrawable());
    }
}
