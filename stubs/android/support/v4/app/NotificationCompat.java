// Stand-in for the Android support library's NotificationCompat, which no registry here serves:
// a Builder that hands each call on to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

/**
 * Forwards each builder call straight to the platform Notification.Builder, using its channel
 * constructor only from API 26.
 */
public class NotificationCompat {
    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            this.builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        }

        public Builder setContentTitle(CharSequence title) {
            this.builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            this.builder.setContentText(text);
            return this;
        }

        /**
         * Notification.Builder.setCategory exists only from API 21, so this stub fails on older
         * releases, unlike the support library's builder, which keeps the category itself.
         */
        public Builder setCategory(String category) {
            this.builder.setCategory(category);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            this.builder.setSmallIcon(icon);
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            this.builder.setTicker(tickerText);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            this.builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            this.builder.setOngoing(ongoing);
            return this;
        }

        public Builder setShowWhen(boolean show) {
            this.builder.setShowWhen(show);
            return this;
        }

        public Builder setProgress(int max, int progress, boolean indeterminate) {
            this.builder.setProgress(max, progress, indeterminate);
            return this;
        }

        public Notification build() {
            return this.builder.build();
        }
    }
}
