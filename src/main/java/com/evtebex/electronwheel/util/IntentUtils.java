/*
 * Builds a tech-support email and hands it to whatever app handles a multi-item send, with app,
 * OS, device and wheel details in the body and log files attached as FileProvider content URIs.
 * The wheel metrics file is only considered once the app log file is found, so with no app log the
 * email goes out with no attachments. The send method returns false only when starting the
 * activity throws; it shows a toast for each failure it detects.
 */
package com.evtebex.electronwheel.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.evtebex.electronwheel.AppInfo;
import com.evtebex.electronwheel.AppManager;
import com.evtebex.electronwheel.R;

import java.io.File;
import java.util.ArrayList;

public class IntentUtils {
  static final String TAG = IntentUtils.class.getSimpleName();

  /**
   * Returns the intent's action, or an empty string when the intent or its action is null, so
   * callers can use equals on the result without a null check.
   */
  public static String getNonNullAction(Intent intent) {
    String action = "";
    if ((intent != null) && (intent.getAction() != null)) {
      action = intent.getAction();
    }

    return (action != null) ? action : "";
  }

  public static boolean sendTechSupportEmail(Context c) {
    // Send email intent
    Log.i(TAG, "Sending bug report via email...");

    String appInfoTxt = "Electron Wheel Application technical info:\n";
    AppManager am = AppManager.getInstance();
    appInfoTxt += "App version: " + AppInfo.getVersionName(c) + "\n";
    appInfoTxt += "OS version: " + Build.VERSION.RELEASE + "\n";
    appInfoTxt += "App locale: " + DeviceInfo.countryCode(c) + "\n";
    appInfoTxt += "Device name: " + DeviceInfo.getDeviceName() + "\n";
    appInfoTxt += "firmware version: " + am.getLastKnownWheelFirmwareVersion() + "\n";
    appInfoTxt += "model number: " + am.getLastKnownModelNumber() + "\n";
    String sn = am.getLastKnownWheelName();
    // A null or empty wheel name is written as "(none)" so the body line is never blank.
    if (sn == null || sn.isEmpty()) sn = "(none)";
    appInfoTxt += "Wheel serial number: " + sn + "\n";
    appInfoTxt += "\n";
    appInfoTxt += "Comment, question, or bug description: \n";

    String supportEmail = c.getString(R.string.tech_support_email);
    String subject = c.getString(R.string.setting_support_title);

    // Prepare email message
    Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
    i.setType("text/plain");
    // EXTRA_EMAIL takes an array of recipient addresses, here holding only the support address
    // from resources.
    i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{supportEmail});
    i.putExtra(Intent.EXTRA_SUBJECT, subject);
    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    i.putExtra(Intent.EXTRA_TEXT, (CharSequence) appInfoTxt);
    ArrayList<Parcelable> uris = new ArrayList<Parcelable>();

    // Add the application log file to the email as an attachment
    File appLogFile = AppEventLogger.getAppLogFilePath();
    // The metrics file check is nested here, so when the app log is missing or unreadable nothing
    // is attached and EXTRA_STREAM is never set.
    if (appLogFile.exists() && appLogFile.canRead()) {
      appLogFile.setReadable(true, false);
      // FileProvider.getUriForFile throws IllegalArgumentException if the authority or file path
      // is not covered by a provider declared in the manifest.
      Uri appLogUri = FileProvider.getUriForFile(c, "com.evtebex.electronwheel.provider", appLogFile);
      uris.add(appLogUri);

      // Add the wheel stats file
      File wheelMetricsFile = AppEventLogger.getAppParamsFile();
      if (wheelMetricsFile.exists() && wheelMetricsFile.canRead()) {
        Uri metricsUri =
            FileProvider.getUriForFile(c, "com.evtebex.electronwheel.provider", wheelMetricsFile);
        uris.add(metricsUri);
      } else {
        Log.e(TAG, "Could not open wheel metrics file");
        Toast.makeText(c, "No metrics log file!", Toast.LENGTH_LONG).show();
      }

      // Extra #1: the application files to attach
      i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    } else {
      Log.e(TAG, "Could not open app logs file");
      // Inform the user
      Toast.makeText(c, "No Log file!", Toast.LENGTH_LONG).show();
    }

    boolean retVal = true;

    // Activate the email intent to send bug report
    try {
      // With no app able to handle ACTION_SEND_MULTIPLE this throws ActivityNotFoundException; the
      // broad catch turns any failure into a toast and a false return.
      c.startActivity(i);
    } catch (Exception e) {
      Log.e(TAG, "Unable to create email request.", e);
      retVal = false;
      Toast.makeText(c, "Unable to send email!", Toast.LENGTH_LONG).show();
    }

    return retVal;
  }
}
