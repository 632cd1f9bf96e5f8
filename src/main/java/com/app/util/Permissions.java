/*
 * Builds and fires Android runtime permission requests tied to an activity or a fragment.
 * forActivity gives a RequestBuilder, permission wraps one name into a PermissionRequest, and
 * request(code) finds which permissions are still missing. It asks the system only for those, or
 * runs the granted callback at once when none are missing. The granted callback is read inside
 * request, so it must be set before request is called.
 */
package com.app.util;

import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.app.base.common.Command;
import com.app.base.common.Flag;
import com.app.base.common.Logger;

import java.util.ArrayList;

public class Permissions {
    public static Logger logger = null;

    public static RequestBuilder forActivity(AppCompatActivity activity) {
        return new RequestBuilder(activity);
    }

    /**
     * Holds the host the request will be tied to; permission prefers the activity when one is set
     * and falls back to the fragment otherwise.
     */
    public static class RequestBuilder {
        private Fragment fragment;
        private AppCompatActivity activity;

        RequestBuilder(AppCompatActivity activity) {
            this.activity = activity;
        }

        public PermissionRequest permission(String name) {
            return activity != null ? new PermissionRequest(activity, new String[]{name}) :
                    new PermissionRequest(fragment, new String[]{name});
        }
    }

    public static class PermissionRequest {
        private static final String tag = RequestBuilder.class.getSimpleName();
        private String[] permissions;
        /**
         * One Flag per requested permission, rebuilt by request and narrowed by filterPending to
         * the ones not yet granted.
         */
        private ArrayList<Flag> pending;
        private Fragment fragment;
        private AppCompatActivity activity;
        private Command grantedCallback;
        private Command deniedCallback;
        private int requestCode;
        public PermissionRequest(Fragment fragment, String[] permissions) {
            this.fragment = fragment;
            this.permissions = permissions;
        }
        public PermissionRequest(AppCompatActivity activity, String[] permissions) {
            this.activity = activity;
            this.permissions = permissions;
        }

        // Drops already granted permissions and marks those that need a rationale.
        private boolean filterPending() {

            int result;
            // Removals go to a copy so the list being iterated keeps its indexes.
            ArrayList<Flag> remaining = new ArrayList<>(pending);
            for (int i = 0; i < pending.size(); i++) {
                Flag flag = pending.get(i);
                result = (activity != null) ?
                        ContextCompat.checkSelfPermission(activity, flag.getName()) :
                        ContextCompat.checkSelfPermission(fragment.getActivity(), flag.getName());
                // Zero is PackageManager.PERMISSION_GRANTED, so granted permissions are dropped;
                // the rest are flagged when the system says a rationale should be shown.
                if (result == 0) {
                    remaining.remove(flag);
                } else {
                    if (activity != null) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, flag.getName())) {
                            flag.setSelected(true);
                        }
                    } else {
                        if (fragment.shouldShowRequestPermissionRationale(flag.getName())) {
                            flag.setSelected(true);
                        }
                    }
                }
            }

            pending = remaining;
            // The array is rebuilt from what remains, so request asks only for missing ones; for
            // example CAMERA and CONTACTS with CAMERA granted leave just CONTACTS and return true.
            permissions = new String[pending.size()];
            for (int i = 0; i < pending.size(); i++) {
                permissions[i] = pending.get(i).getName();
            }
            return pending.size() != 0;
        }
        /**
         * The system delivers the user's answer to the host's onRequestPermissionsResult with this
         * code; here only the case with nothing missing runs a callback, and it runs
         * synchronously.
         */
        public PermissionRequest request(int code) {
            this.requestCode = code;
            int length = permissions.length;
            pending = new ArrayList<>(length);
            for (String permission : permissions) {
                pending.add(new Flag(permission));
            }
            if (filterPending()) {
                if (activity != null) {
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                } else {
                    fragment.requestPermissions(permissions, requestCode);
                }
            } else {
                if (grantedCallback != null) {
                    grantedCallback.execute();
                }
            }
            return this;
        }

        public PermissionRequest setDeniedCallback(Command callback) {
            deniedCallback = callback;
            return this;
        }

        /**
         * Read by request at call time, so it must be set first for the already-granted case to
         * run it.
         */
        public PermissionRequest setGrantedCallback(Command callback) {
            grantedCallback = callback;
            return this;
        }
    }
}
