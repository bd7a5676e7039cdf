/*
 * Stand-in for the support library's NotificationCompat, which Maven Central does not serve in
 * the version the app calls (the r7 jar holds an older one). Only the members the app calls;
 * the platform's Notification.Builder does the work.
 */
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

/**
 * Helper for building notifications with a channel on every Android version.
 */
public class NotificationCompat {
    public static final String CATEGORY_SERVICE = Notification.CATEGORY_SERVICE;

    /**
     * Builds a notification, handing each setting on to {@link Notification.Builder}.
     */
    public static class Builder {
        private final Notification.Builder builder;

        /**
         * @param context context
         * @param channelId notification channel, used from Android 8
         */
        @SuppressWarnings("deprecation")
        public Builder(Context context, String channelId) {
            builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? new Notification.Builder(context, channelId)
                    : new Notification.Builder(context);
        }

        /** @param title title @return this builder */
        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** @param text text @return this builder */
        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** @param category category @return this builder */
        public Builder setCategory(String category) {
            builder.setCategory(category);
            return this;
        }

        /** @param icon drawable resource id @return this builder */
        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** @param ticker ticker text @return this builder */
        public Builder setTicker(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        /** @param onlyAlertOnce alert only the first time @return this builder */
        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        /** @param ongoing ongoing @return this builder */
        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** @param show show the time @return this builder */
        public Builder setShowWhen(boolean show) {
            builder.setShowWhen(show);
            return this;
        }

        /**
         * @param max maximum
         * @param progress progress
         * @param indeterminate indeterminate
         * @return this builder
         */
        public Builder setProgress(int max, int progress, boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        /** @return the notification */
        public Notification build() {
            return builder.build();
        }
    }
}
