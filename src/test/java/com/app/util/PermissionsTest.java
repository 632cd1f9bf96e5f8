/*
 * Checks, under Robolectric, how the Permissions builder asks for a permission. The builder is
 * obtained from forActivity and given a permission, a granted and a denied callback, and a request
 * code. While the permission is not held, the activity is asked for it with that code and neither
 * callback runs. Once the shadow application grants it, a second request runs only the granted
 * callback and asks the activity for nothing.
 */
package com.app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.app.AppCompatActivity;

import com.app.base.common.Command;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    /**
     * Returns a Command that appends name to calls when executed, so one shared list shows which
     * callbacks fired and in what order.
     */
    private static Command record(List<String> calls, String name) {
        return new Command() {
            @Override
            public void execute() {
                calls.add(name);
            }
        };
    }

    @Test
    public void aMissingPermissionIsAskedForAndAGrantedOneRunsTheGrantedCallback() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<String> calls = new ArrayList<>();

        Permissions.forActivity(activity).permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .setGrantedCallback(record(calls, "granted")).setDeniedCallback(record(calls, "denied")).request(2);
        // The activity received request code 2 with exactly the one permission. No result is ever
        // delivered in this test, so calls must still be empty.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, calls.size());

        // Granting through the shadow application makes the permission held, so the next request
        // takes the already-granted path.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Permissions.forActivity(activity).permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .setGrantedCallback(record(calls, "granted")).setDeniedCallback(record(calls, "denied")).request(3);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode); // no new request
        // Only the second builder's granted callback has run; the first builder's callbacks never
        // fired.
        assertEquals(List.of("granted"), calls);
    }
}
