/*
 * Sends the owner's profile and bump records to a remote service over HTTP, and limits how often
 * that happens. refresh is the entry point: when the last successful refresh is older than five
 * minutes, it posts the local owner profile and, only if that succeeds, a placeholder bump, then
 * records the time. The refresh timestamp and base URL are static state shared by every caller in
 * the process. Request exceptions are caught and reported as a null result rather than thrown.
 */
package com.selrevex.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;

public class WebService {

    /**
     * Five minutes, 300,000 ms, must pass after a successful refresh before isStale reports true.
     */
    private static final long mWebServiceLifespan = 5 * 60 * 1000; // in ms
    // The system property buddyservice.url, where set, points the app at another buddy service.
    private static String baseUrl = System.getProperty("buddyservice.url", "https://service.example/");
    /**
     * Zero means no successful refresh yet, so the first isStale call returns true.
     */
    private static long mLastWebServiceRefresh = 0;

    /**
     * Returns the response text, or null when Execute throws; the bump fields are passed as
     * parameters on a GET request.
     */
    public static String submitBump(Bump newBump) {
        RestClient client = new RestClient();
        String url = baseUrl + "api/bump";

        ArrayList<Pair<String, String>> vgetheaders = new ArrayList<Pair<String, String>>();

        ArrayList<Pair<String, String>> vpostparameters = new ArrayList<Pair<String, String>>();
        vpostparameters.add(new Pair<String, String>("ownerid", newBump.getOwnerId()));
        vpostparameters.add(new Pair<String, String>("latitude", String.valueOf(newBump.getLat())));
        vpostparameters.add(new Pair<String, String>("longitude", String.valueOf(newBump.getLon())));
        vpostparameters.add(new Pair<String, String>("time", String.valueOf(newBump.getTime())));

        String result = null;
        try {
            result = client.Execute(RestClient.RequestMethod.GET, url, vgetheaders, vpostparameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the response text, or null when Execute throws, which refreshWebServiceWithMyProfile
     * treats as no connection.
     */
    public static String submitUser(User user) {
        RestClient client = new RestClient();
        String url = baseUrl + "api/user";

        ArrayList<Pair<String, String>> vgetheaders = new ArrayList<Pair<String, String>>();

        ArrayList<Pair<String, String>> vpostparameters = new ArrayList<Pair<String, String>>();
        vpostparameters.add(new Pair<String, String>("userid", user.getUserId()));
        vpostparameters.add(new Pair<String, String>("name", user.getName()));
        vpostparameters.add(new Pair<String, String>("phone", user.getPhone()));
        // A single space is sent as the photo when the user has no real photo.
        vpostparameters.add(new Pair<String, String>("photo",
                                                     user.hasRealPhoto()
                                                             ? user.getPhotoAsString()
                                                             : " "));

        String result = null;
        try {
            result = client.Execute(RestClient.RequestMethod.POST, url, vgetheaders, vpostparameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String deleteUser(User owner) {
        return "Not Implemented";
    }

    /**
     * Example: after a refresh at 1,000,000 ms, this stays false until the clock passes 1,300,000
     * ms.
     */
    public static boolean isStale() {
        return (mLastWebServiceRefresh + mWebServiceLifespan < System.currentTimeMillis());
    }

    public static boolean refresh(Context ctx) {
        if (!isStale()) {
            // Nothing to do. Up-to-date.
            return true;
        }

        // The timestamp is set only on success, so a failed attempt is retried on the next call
        // instead of waiting five minutes.
        boolean success = refreshWebServiceWithMyProfile(ctx);
        if (success) {
            // Its result is ignored, so a failed bump still counts as a successful refresh.
            submitDummyBumpEvent(ctx);
            mLastWebServiceRefresh = System.currentTimeMillis();
        }
        return success;
    }

    private static boolean refreshWebServiceWithMyProfile (final Context ctx){
        User myProfile = LocalDataManager.getOwner(ctx);
        String result = WebService.submitUser(myProfile);
        // Null is the only failure signal here; any non-null response text counts as success.
        boolean isInternetDown = (result == null);
        if (isInternetDown) {
            // The refresh runs off the UI thread, and a toast can only be shown from the main one.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Utils.notifySorry(ctx, "Sorry, no internet access.", "Try: Disable Airplane mode, enable Wi-Fi.",
                            "In Settings, disable Airplane mode, enable Wi-Fi, then try again.", true);
                }
            });
        }
        return !isInternetDown;
    }

    private static void submitDummyBumpEvent(Context ctx) {
        // Submit a placeholder Bump as part of each refresh.
        // Callers should check the time since last refresh before calling this.

        User myProfile = LocalDataManager.getOwner(ctx);
        // Throws StringIndexOutOfBoundsException if the owner's user id is shorter than four
        // characters; the coordinates are fixed values, not a measured location.
        Bump refresh = new Bump(null,
                                "dummy-"+myProfile.getUserId().substring(0, 4),
                                -8888.0,
                                -8888.0,
                                System.currentTimeMillis());
        WebService.submitBump(refresh);
    }
}
