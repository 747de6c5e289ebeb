/*
 * Runs a four-page welcome pager with dot tabs and, at creation, checks three runtime permissions;
 * if none is missing it goes straight on to the splash screen and closes. Otherwise
 * onOkButtonClicked requests the permissions it found missing in onCreate.
 * onRequestPermissionsResult then moves on when all are granted. If any is denied it shows a
 * dialog that cannot be cancelled, and its Ok button recreates the activity so the whole check
 * runs again. The missingPermissions field carries the list found in onCreate to
 * onOkButtonClicked.
 */
package com.evtebex.electronwheel.welcome;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evtebex.electronwheel.R;
import com.evtebex.electronwheel.SplashScreenActivity;
import com.evtebex.electronwheel.dialogs.ElectronWheelDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class WelcomeLauncher extends FragmentActivity implements OnFragmentInteractionListener{

    final static String TAG = WelcomeLauncher.class.getSimpleName();

    /**
     * getMissingPermissions checks these in this order, and they are the only permissions ever
     * requested at runtime.
     */
    static final String[] allRequiredPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * This holds the list taken in onCreate, and onOkButtonClicked reads it without checking
     * again, so grants made after creation are not seen there.
     */
    private List<String> missingPermissions = new ArrayList<>();

    /**
     * Welcome Launcher:
     * - Skipped if all required permissions are previously accepted
     * - shows how app works if not
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome_launcher);

        missingPermissions = getMissingPermissions();

        if(missingPermissions.isEmpty()){
            Log.i(TAG,"No missing permissions, skipping intro.");
            // finish() inside onSkipIntroListener only marks the activity to close, so onCreate
            // keeps running and still builds the pager below.
            onSkipIntroListener(null);
        }

        ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
        MyPagerAdapter pagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabDots);
        // Passing true makes the tabs refresh whenever the pager's adapter changes.
        tabLayout.setupWithViewPager(pager, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The View parameter gives it the shape of a click handler; the calls made in this class pass
     * null.
     */
    public void onSkipIntroListener(@Nullable View view) {
        Log.i(TAG,"Skipped welcome.");
        try {
            // The exception is caught so that finish() below still runs and the activity closes
            // even if the launch fails.
            Intent startSplashIntent = new Intent(this, SplashScreenActivity.class);
            // This is a String extra whose value is this class's name.
            startSplashIntent.putExtra("introWasSkipped", "WelcomeLauncher");
            startActivity(startSplashIntent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to launch splash screen activity!");
        }
        finish();
    }


    /**
     * This checks the live permission state on each call instead of reading the missingPermissions
     * field.
     */
    private boolean allRequiredPermissionsAllowed() {
        return getMissingPermissions().isEmpty();
    }

    private class MyPagerAdapter extends FragmentPagerAdapter {
        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // There are four pages, at indexes 0 to 3; getItem sends any other index to the fourth
            // page through its default branch.
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frag;
            switch (position) {
                case 0:
                    frag = WelcomeFragment1.newInstance("A", "Instance 1");
                    break;
                case 1:
                    frag = WelcomeFragment2.newInstance("B", "Instance 2");
                    break;
                case 2:
                    frag = WelcomeFragment3.newInstance("C", "Instance 3");
                    break;
                default:
                    frag = WelcomeFragment4.newInstance("D", "Instance 3");
                    break;
            }
            return frag;
        }
    }

    /**
     * The requests sent in requestMissingPermissions use this code, so their results arrive in the
     * first case of onRequestPermissionsResult.
     */
    private static final int REQUEST_ALL_PERMISSIONS = 15;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ALL_PERMISSIONS: {
                Log.i(TAG, "Debug permissions result:");
                // If request is cancelled, the result arrays are empty.
                boolean allGranted = grantResults.length > 0;
                if (grantResults.length > 0) {
                    for (int result : grantResults) {
                        Log.i(TAG, "Got result: " + result);
                        // With &=, one result that isn't granted makes the flag false for good;
                        // for example, results of granted (0) then denied (-1) end as false.
                        allGranted &= result == PackageManager.PERMISSION_GRANTED;
                    }
                }
                for(String perm: permissions){
                    Log.i(TAG, "Permission: " + perm);
                }
                Log.i(TAG,"Request code: " + requestCode);

                // Every requested permission must be granted. An empty array, from a cancelled
                // request, counts as a denial.
                if (allGranted) {
                    // permission was granted, yay!
                    Log.i(TAG, "Permission was granted.");
                    onSkipIntroListener(null);
                } else {
                    // permission denied
                    Log.e(TAG, "User denied permission. Boo!");
                    // This checks the live state again: if nothing is missing now, the denial did
                    // not touch a required permission and the app goes on.
                    if (allRequiredPermissionsAllowed()) {
                        // App can continue
                        proceedToAppWithWarning();
                    } else {
                        // A required permission is still missing, so the blocking dialog is shown
                        // instead of leaving the intro.
                        showPermissionsAlert();
                    }
                }
                break;
            }
            // Unknown request codes are only logged, and the user stays on the intro.
            default: {
                Log.e(TAG, "Unexpected request result for permission (denied?)");
                StringBuilder sb = new StringBuilder();
                // The null and length check keeps the log line from getting an empty "permission
                // list" prefix.
                if (permissions != null && permissions.length > 0) {
                    sb.append("permission list: ");
                    for (String permission : permissions) {
                        sb.append(permission).append(" ");
                    }
                    sb.append("\n");
                }
                sb.append("requestCode: ").append(requestCode);
                Log.e(TAG, sb.toString());
            }
            break;
        }
    }




    private List<String> getMissingPermissions() {
        ArrayList<String> permissionList = new ArrayList<>();
        for (String perm : allRequiredPermissions) {
            int status = ContextCompat.checkSelfPermission(this, perm);
            if (status != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(perm);
            }
        }
        return permissionList;
    }

    private void requestMissingPermissions(List<String> missingPermissions) {
        // A null or empty list sends no request, so no result callback will follow.
        if (missingPermissions == null || missingPermissions.isEmpty()) {
            return;
        }
        // The array is sized to the list so that toArray fills it in place.
        String[] permissionsToRequest = missingPermissions.toArray(new String[missingPermissions.size()]);
        // The user's answer comes back later, and apart from this call, in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, permissionsToRequest, REQUEST_ALL_PERMISSIONS);
    }


    @Override
    public void onFragmentInteraction(Uri uri) {
        // A null uri is ignored without logging anything.
        if (uri != null) {
            Log.d(TAG, "onFragmentInteraction uri: " + uri.toString());
        }
    }

    private void proceedToAppWithWarning() {
        // It ignores the denial and leaves the intro the same way a skip does.
        onSkipIntroListener(null);
    }

    private void showPermissionsAlert() {
        Toast.makeText(this, "Read/Write permission required.", Toast.LENGTH_LONG).show();

        ElectronWheelDialogFragment alertDialog;
        // setup the alert builder
        ElectronWheelDialogFragment.Builder builder = new ElectronWheelDialogFragment.Builder(this);
        // The dialog cannot be cancelled, so the Ok button is the only way out of it.
        builder.setCancelable(false);
        builder.setMessage("We require the mic permission to work with Google Assitant." +
                "\nWe require access to read and write the SD Card for logging events and customer support." +
                "\nWe require GPS to track and record your bike ride., distance, and speed.");
        builder.setPositiveButton("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // recreate() runs onCreate again, so the permission check repeats, and the intro
                // is skipped if everything was granted in the meantime.
                recreate();
            }
        });
        builder.setTitle("Permissions Required!");
        // create and show the alert dialog
        alertDialog = builder.build();
        alertDialog.show(getFragmentManager(), "alertDialog");
    }

    /**
     * It relies on the list taken in onCreate: if that list has entries they are requested, and if
     * it is empty the user goes on to the splash screen.
     */
    public void onOkButtonClicked(){
        Log.i(TAG,"User tapped Ok got it!");
        // requestMissingPermissions returns at once for an empty list, so the size check here is
        // what routes that case to onSkipIntroListener.
        if(missingPermissions.size() > 0){
            Log.i(TAG,"Requesting missing permissions!");
            requestMissingPermissions(missingPermissions);
        } else {
            Log.i(TAG,"user confirmed intro, no new permissions required.");
            onSkipIntroListener(null);
        }
    }
}
