/*
 * Checks under Robolectric that the numeric resource ids held as constants in plain classes still
 * point to the expected resources. It checks two theme entry names and the resource types of three
 * other ids. It then applies each of the two hybrid page themes to a fresh Theme, resolves the
 * same menu-icon colour attribute in both, and requires the two colours to differ.
 */
package com.beijinqihuo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import org.robolectric.RuntimeEnvironment;

import app.socket.ResIds;
import app.socket.ResIdsPrimary;
import app.socket.ResIdsSecondary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.syvarel.hybridx.ColorResIds;
import org.syvarel.hybridx.DimenResIds;
import org.syvarel.hybridx.StringResIds;

/** The numeric resource ids that the code holds resolve to the resources the build pins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcePipelineTest {

    @Test
    public void literalIdsResolveToTheirPinnedResources() {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        // getResourceEntryName returns the entry name without its package or type, so this check
        // pins the exact style.
        assertEquals("FmDialogTheme", res.getResourceEntryName(ResIds.dialogTheme));
        assertEquals("FmPolicyDialogTheme", res.getResourceEntryName(ResIds.policyDialogTheme));
        // These checks compare only the resource type, so any id of the right type passes.
        assertEquals("color", res.getResourceTypeName(ResIdsPrimary.resourceId));
        assertEquals("drawable", res.getResourceTypeName(ResIdsSecondary.resourceId));
        assertEquals("anim", res.getResourceTypeName(ColorResIds.enterAnim));

        // both hybrid page themes give the top bar's icon colour, light and dark
        Resources.Theme light = res.newTheme();
        // The true flag lets the style override values already in the theme; a fresh theme has
        // none.
        light.applyStyle(StringResIds.hybridTheme, true);
        Resources.Theme dark = res.newTheme();
        dark.applyStyle(StringResIds.hybridThemeDarkForeground, true);
        TypedValue lightColor = new TypedValue();
        TypedValue darkColor = new TypedValue();
        // With resolveRefs true, references are followed, so resourceId names the resource that
        // finally holds the colour; the call returns false when the theme lacks the attribute.
        assertTrue(light.resolveAttribute(DimenResIds.menuIconColorAttr, lightColor, true));
        assertTrue(dark.resolveAttribute(DimenResIds.menuIconColorAttr, darkColor, true));
        // The colours are read with a null theme, so equal values mean both themes give the top
        // bar the same icon colour.
        assertTrue(res.getColor(lightColor.resourceId, null) != res.getColor(darkColor.resourceId, null));
    }
}
