/*
 * Runs a background thread that checks licence and coupon preferences once a minute and posts
 * reminder notifications. onCreate reads the first install time and starts the thread. During
 * hours 9 to 14 each pass picks one branch: coupon checks if the coupon flag is set, otherwise
 * paid checks for a positive licence state, otherwise the free-trial check. Each notification has
 * its own boolean in the default shared preferences, set right after posting, so it appears at
 * most once. onDestroy only clears the thread's flag.
 */
package sk.raltelin.woods_converter;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NotificationService extends Service {
    CheckerThread notificationThread;
    /**
     * Stays 0 if the package lookup fails, in which case the free-trial 72-hour check passes on
     * the first eligible pass.
     */
    long installTime;

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            PackageManager pm = this.getApplicationContext().getPackageManager();
            // The package name is given as a literal; a NameNotFoundException is only logged.
            PackageInfo info = pm.getPackageInfo("sk.raltelin.woods_converter", 0);
            installTime = info.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        notificationThread = new CheckerThread();
        notificationThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (notificationThread != null) {
            // The flag is only read at the top of the loop, so the thread keeps running until its
            // current one-minute sleep ends.
            notificationThread.stopChecking();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind to this service.
        return null;
    }

    private class CheckerThread extends Thread {
        /**
         * volatile because stopChecking writes it from the service's thread while run reads it on
         * the worker.
         */
        volatile boolean running = true;
        final int intervalMillis = 60000;
        SharedPreferences prefs;

        private CheckerThread() {
            // The default preferences hold every flag, date and value that the checks below read
            // and write.
            prefs = PreferenceManager.getDefaultSharedPreferences(NotificationService.this.getApplicationContext());
        }

        public void run() {
            while (running && !isInterrupted()) {
                Calendar today = Calendar.getInstance();
                // Only hours 9 to 14 inclusive pass: 8:59 is skipped, 9:00 is checked and 15:00 is
                // skipped again.
                if (today.get(Calendar.HOUR_OF_DAY) > 8 && today.get(Calendar.HOUR_OF_DAY) < 15) {
                    boolean isCoupon = prefs.getBoolean("isCoupon", false);
                    // Coupon mode takes priority over the licence state. A positive state other
                    // than 1 or 2 matches no switch case, so nothing is posted.
                    int licenceState = WoodsUtils.getLicenceState(prefs);
                    if (isCoupon) {
                        checkCouponNotifications();
                    } else {
                        if (licenceState > 0) {
                            checkPaidNotifications(licenceState);
                        } else {
                            checkFreeTrial();
                        }
                    }
                }

                try {
                    Thread.sleep(intervalMillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Sleep clears the interrupt status, so the loop is stopped through running
                    // and the status is set again with interrupt().
                    running = false;
                    interrupt();
                }
            }
        }

        /**
         * Compares only the calendar date fields, ignoring the time of day.
         */
        public boolean isSameDay(Calendar today, Calendar bONotificationDate) {
            return today.get(Calendar.YEAR) == bONotificationDate.get(Calendar.YEAR) && today.get(Calendar.MONTH) == bONotificationDate.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) == bONotificationDate.get(Calendar.DAY_OF_MONTH);
        }

        private void checkPaidNotifications(int licenceType) {
            SharedPreferences.Editor editor;
            // Without a stored login date the default is the current time, so the 72-hour and
            // 21-day conditions stay false.
            long loginDate = prefs.getLong("user_login_date", System.currentTimeMillis());
            long expiryDate = WoodsUtils.getExpiryMillis(prefs);

            switch (licenceType) {
                // Case 1 handles conditions before expiry and case 2 handles those after expiry,
                // each split by whether the decrypted program is F.
                case 1:

                    // 5: Paid - coupon - after the first 72hrs since login
                    if ((System.currentTimeMillis() - loginDate) > 72 * DateUtils.HOUR_IN_MILLIS && !isRecordedVisited() && ((expiryDate - System.currentTimeMillis()) > 8 * DateUtils.DAY_IN_MILLIS)) {
                        if (!prefs.getBoolean("3day_paid_notification", false)) {
                            showNotification(R.string.notification_3days_paid_start_coupon_title, R.string.notification_3days_paid_start_coupon_message, 5);

                            editor = prefs.edit();
                            editor.putBoolean("3day_paid_notification", true);
                            editor.apply();
                        }
                    }

                    // The comparison ignores case, so f and F take the same branch.
                    if (WoodsUtils.getDecryptedProgram(prefs).equalsIgnoreCase("F")) {
                        // 6: Paid - ‘F’ - Within 7 days before expiry
                        if ((expiryDate - System.currentTimeMillis()) < 7 * DateUtils.DAY_IN_MILLIS) {
                            if (!prefs.getBoolean("f_7day_paid_notification", false)) {
                                showNotification(R.string.notification_f_7days_paid_end_title, R.string.notification_f_7days_paid_end_message, 6);

                                editor = prefs.edit();
                                editor.putBoolean("f_7day_paid_notification", true);
                                editor.apply();
                            }
                        }

                        // 7: Paid - ‘F’ - Within 2 days before expiry
                        if ((expiryDate - System.currentTimeMillis()) < 2 * DateUtils.DAY_IN_MILLIS) {
                            if (!prefs.getBoolean("f_2day_paid_notification", false)) {
                                showNotification(R.string.notification_f_2days_paid_end_title, R.string.notification_f_2days_paid_end_message, 7);

                                editor = prefs.edit();
                                editor.putBoolean("f_2day_paid_notification", true);
                                editor.apply();
                            }
                        }
                    } else {
                        // 10: Paid - other - 21 days after login
                        if ((System.currentTimeMillis() - loginDate) > 21 * DateUtils.DAY_IN_MILLIS && ((expiryDate - System.currentTimeMillis()) > 14 * DateUtils.DAY_IN_MILLIS)) {
                            if (!prefs.getBoolean("other_21day_after_login_paid_notification", false)) {
                                showNotification(R.string.notification_other_21days_paid_after_title, R.string.notification_other_21days_paid_after_message, 10);

                                editor = prefs.edit();
                                editor.putBoolean("other_21day_after_login_paid_notification", true);
                                editor.apply();
                            }
                        }

                        // 11A: Paid - other - 7 days before expiry
                        if ((expiryDate - System.currentTimeMillis()) < 7 * DateUtils.DAY_IN_MILLIS) {
                            if (!prefs.getBoolean("other_7day_before_exp_paid_notification", false)) {
                                showNotification(R.string.notification_other_7days_paid_before_exp_title, R.string.notification_other_7days_paid_before_exp_message, 11);

                                editor = prefs.edit();
                                editor.putBoolean("other_7day_before_exp_paid_notification", true);
                                editor.apply();
                            }
                        }
                    }
                    break;

                case 2:
                    if (WoodsUtils.getDecryptedProgram(prefs).equalsIgnoreCase("F")) {
                        // 8: Paid - ‘F’ - Expired
                        if ((expiryDate - System.currentTimeMillis()) < 0) {
                            if (!prefs.getBoolean("f_0day_paid_notification", false)) {
                                showNotification(R.string.notification_f_0days_paid_end_title, R.string.notification_f_0days_paid_end_message, 8);

                                editor = prefs.edit();
                                editor.putBoolean("f_0day_paid_notification", true);
                                editor.apply();
                            }
                        }

                        // 9: Paid - ‘F’ - 7 days after expiry
                        if ((System.currentTimeMillis() - expiryDate) > 7 * DateUtils.DAY_IN_MILLIS) {
                            if (!prefs.getBoolean("f_7day_after_expired_paid_notification", false)) {
                                showNotification(R.string.notification_f_7days_paid_after_title, R.string.notification_f_7days_paid_after_message, 9);

                                editor = prefs.edit();
                                editor.putBoolean("f_7day_after_expired_paid_notification", true);
                                editor.apply();
                            }
                        }
                    } else {
                        // 11B: Paid - other - expired
                        if ((System.currentTimeMillis() - expiryDate) > 0) {
                            if (!prefs.getBoolean("other_0day_before_exp_paid_notification", false)) {
                                // Uses id 11, the same as the 7-day reminder, so it replaces that
                                // notification if it is still showing.
                                showNotification(R.string.notification_other_0days_paid_before_exp_title, R.string.notification_other_0days_paid_before_exp_message, 11);

                                editor = prefs.edit();
                                editor.putBoolean("other_0day_before_exp_paid_notification", true);
                                editor.apply();
                            }
                        }
                    }
                    break;
            }
        }

        /**
         * Posting again with an existing id replaces the notification shown under that id.
         */
        public void showNotification(int titleRes, int messageRes, int notificationId) {
            // The message is set as both the collapsed text and the expanded big text.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(NotificationService.this.getApplicationContext())
                    .setSmallIcon(R.drawable.ic_stat_bw_icon)
                    .setContentTitle(getString(titleRes))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(messageRes)))
                    .setContentText(getString(messageRes));

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, mBuilder.build());
        }

        private void checkFreeTrial() {
            // 4: Free - no coupon - after the first 72hrs since install
            boolean notificationSent = prefs.getBoolean("3day_free_notification", false);
            // Measured from installTime, not from login, and uses >= where the paid check uses >.
            if ((System.currentTimeMillis() - installTime >= 72 * DateUtils.HOUR_IN_MILLIS)) {
                if (!notificationSent && !isRecordedVisited()) {
                    showNotification(R.string.notification_3days_free_start_coupon_title, R.string.notification_3days_free_start_coupon_message, 4);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("3day_free_notification", true);
                    editor.apply();
                }
            }
        }

        /**
         * Read by the 72-hour reminders (1, 4 and 5); once true it suppresses them.
         */
        public boolean isRecordedVisited() {
            return prefs.getBoolean("isRecordedVisited", false);
        }

        private void checkCouponNotifications() {
            // With no stored date the default is 0, so the target day falls in early January 1970
            // and reminder 1 never matches today.
            long installDate = prefs.getLong("couponInsertDate", 0);

            // 1: Coupon - on the third day after the coupon was inserted
            boolean bONotificationSent = prefs.getBoolean("3day_coupon_notification", false);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(installDate);
            // Adds calendar days: a coupon inserted on the 10th gives a reminder only on the 13th.
            // A day with no check in hours 9 to 14 skips it for good.
            calendar.add(Calendar.DATE, 3);

            if (!bONotificationSent && !isRecordedVisited()) {
                if (isSameDay(Calendar.getInstance(), calendar)) {
                    showNotification(R.string.notification_3days_start_coupon_title, R.string.notification_3days_start_coupon_message, 1);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("3day_coupon_notification", true);
                    editor.apply();
                }
            }

            // 2: Coupon - 7 days before expiry
            String expRegValue = prefs.getString("exp_reg", "null");
            Date expDate = null;

            try {
                AesCipher aesCipher = new AesCipher("REPLACE_WITH_KEY");
                // The decrypted text still ends in padding spaces. parse(String) ignores text
                // after the date, so yyyy-MM-dd followed by spaces still parses.
                String expDateString = new String(aesCipher.decrypt(expRegValue));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // The parsed date is midnight at the start of the expiry day, local time.
                expDate = sdf.parse(expDateString);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (expDate != null) {
                boolean tDNotificationSent = prefs.getBoolean("7day_coupon_notification", false);
                boolean expNotificationSent = prefs.getBoolean("expired_coupon_notification", false);

                Calendar tDaysBOExpDate = Calendar.getInstance();
                tDaysBOExpDate.setTime(expDate);
                // Reminder 2 fires only on this exact calendar day, 7 days before expiry.
                tDaysBOExpDate.add(Calendar.DATE, -7);

                if (!tDNotificationSent) {
                    if (isSameDay(Calendar.getInstance(), tDaysBOExpDate)) {
                        showNotification(R.string.notification_7days_end_coupon_title, R.string.notification_7days_end_coupon_message, 2);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("7day_coupon_notification", true);
                        editor.apply();
                    }
                }

                // 3: Coupon - Expired
                if (expDate.getTime() < System.currentTimeMillis()) {
                    if (!expNotificationSent) {
                        showNotification(R.string.notification_expired_coupon_title, R.string.notification_expired_coupon_message, 3);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("expired_coupon_notification", true);
                        editor.apply();
                    }
                }
            }
        }

        public void stopChecking() {
            // Only clears the flag; the loop sees it after its current sleep.
            running = false;
        }
    }
}
