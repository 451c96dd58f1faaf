/*
 * Checks how the app declares itself to the system rather than how it draws. The first test
 * confirms that exactly one service answers the wallpaper intent, that it requires the bind
 * permission, and that its metadata parses into WallpaperInfo with the expected label. The second
 * confirms that a generated styleable array and its index constants line up.
 */
package com.dallatra.valentineday;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.service.wallpaper.WallpaperService;
import android.util.AttributeSet;

import app.resources.ResourceIds;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperRegistrationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void hostFindsTheWallpaperServiceAndLoadsItsInfo() throws Exception {
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);

        assertEquals(1, found.size());
        assertEquals(MyWallpaperService.class.getName(), found.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
        // This constructor parses the service's wallpaper metadata and throws if it is missing or
        // malformed, so this line also tests that XML.
        WallpaperInfo info = new WallpaperInfo(context, found.get(0));
        assertEquals(MyWallpaperService.class.getName(), info.getServiceName());
        assertEquals("Valentine Day", info.loadLabel(context.getPackageManager()).toString());
    }

    @Test
    public void styleableArrayReadsPlatformAttributesAtItsIndexConstants() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.name, "heart")
                .addAttribute(android.R.attr.tag, "glow")
                .build();

        // A TypedArray holds one slot per attribute in H1, in array order, so three slots mean the
        // array names three attributes.
        TypedArray values = context.obtainStyledAttributes(attrs, ResourceIds.H1);

        assertEquals(3, values.length());
        // E1 and G1 must be the positions of name and tag in H1; a wrong constant would return
        // another slot's value or null.
        assertEquals("heart", values.getString(ResourceIds.E1));
        assertEquals("glow", values.getString(ResourceIds.G1));
        // recycle hands the array back to the framework, so values must not be read after this
        // point.
        values.recycle();
    }
}
