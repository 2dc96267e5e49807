/*
 * Shows an announcement screen and fetches what it says. fetchMessage allows one request a day
 * through a timestamp in preferences, then sends a GET to a URL taken from Firebase Remote Config.
 * On success, MessageResponseListener parses the JSON into a Message and starts this activity with
 * the message text in the intent. onCreate reads that text, labels its button from Remote Config,
 * and on a tap opens the configured link or closes. createIntent builds the screen from a given
 * string with no network request.
 */
package org.solvivia.gratefuldead.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.analytics.AnalyticsKt;
import app.remote.RequestQueueManager;
import app.util.JsonFields;
import app.prefs.Prefs;
import app.util.SupportLinks;

import com.google.firebase.ktx.Firebase;
import com.google.firebase.remoteconfig.ktx.RemoteConfigKt;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;
import org.solvivia.gratefuldead.R;

public final class MessageActivity extends AppCompatActivity {
    /**
     * Single instance through which the static methods and the listeners reach the helper methods.
     */
    public static final MessageActivity.Companion Companion = new MessageActivity.Companion(null);

    /**
     * Does nothing when a fetch already ran within the last day; otherwise the screen appears only
     * later, once a non-blank response arrives.
     */
    public static final void show(final Context context) {
        Companion.fetchMessage(context);
    }

    /**
     * Carries only the text extra; the button label and link still come from Remote Config when
     * the screen opens.
     */
    public static final Intent createIntent(final Context context, final String message) {
        return Companion.createTextIntent(context, message);
    }
    /**
     * Set in onCreate after the layout is inflated.
     */
    private Button closeButton;
    private TextView messageTextView;
    
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Must come before findViewById, which finds nothing until the layout is set.
        this.setContentView(R.layout.activity_message);
        final View viewById = this.findViewById(R.id.msg_text);
        Intrinsics.checkNotNullExpressionValue(viewById, "findViewById(R.id.msg_text)");
        this.messageTextView = (TextView)viewById;
        // Without a text extra this is null, and the text view shows nothing.
        final String stringExtra = this.getIntent().getStringExtra("text");
        final TextView messageTextView = this.messageTextView;
        if (messageTextView != null) {
            messageTextView.setText(stringExtra);
            final View viewById2 = this.findViewById(R.id.btn_close);
            Intrinsics.checkNotNullExpressionValue(viewById2, "findViewById(R.id.btn_close)");
            final Button closeButton = (Button)viewById2;
            this.closeButton = closeButton;
            if (closeButton != null) {
                // The button label comes from Remote Config, not from the intent.
                closeButton.setText(RemoteConfigKt.getRemoteConfig(Firebase.INSTANCE).getString("announcement_cta_text"));
                final Button closeButton2 = this.closeButton;
                if (closeButton2 != null) {
                    closeButton2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            // Read when the button is tapped, so the value in effect at tap time
                            // is used.
                            String ctaUrl = RemoteConfigKt.getRemoteConfig(Firebase.INSTANCE).getString("announcement_cta_url");
                            Intrinsics.checkNotNullExpressionValue(ctaUrl, "Firebase.remoteConfig.ge\u2026g(\"announcement_cta_url\")");
                            // Open the configured link, or just close when none is set.
                            if (!kotlin.text.StringsKt.isBlank(ctaUrl) && !Intrinsics.areEqual(ctaUrl, "null")) {
                                // The activity stays open after the link is opened.
                                SupportLinks.openUrl(MessageActivity.this, ctaUrl);
                            } else {
                                MessageActivity.this.finish();
                            }
                        }
                    });
                    // Logged once for each time the activity is created.
                    AnalyticsKt.logEvent(this, "MessageActivity");
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("closeBtn");
                throw null;
            }
            else {
                Intrinsics.throwUninitializedPropertyAccessException("closeBtn");
                throw null;
            }
        }
        else {
            Intrinsics.throwUninitializedPropertyAccessException("msgTextView");
            throw null;
        }
    }
    
    /**
     * Parsed announcement with body text, button text and button link, all required to be
     * non-null.
     */
    public static final class Message
    {
        private final String ctaText;
        private final String ctaUrl;
        private final String text;
        
        public Message(final String text, final String ctaText, final String ctaUrl) {
            Intrinsics.checkNotNullParameter(text, "text");
            Intrinsics.checkNotNullParameter(ctaText, "ctaText");
            Intrinsics.checkNotNullParameter(ctaUrl, "ctaUrl");
            this.text = text;
            this.ctaText = ctaText;
            this.ctaUrl = ctaUrl;
        }
        
        public final String getCtaText() {
            return this.ctaText;
        }
        
        public final String getCtaUrl() {
            return this.ctaUrl;
        }
        
        public final String getText() {
            return this.text;
        }
        
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o instanceof MessageActivity.Message) {
                final MessageActivity.Message message = (MessageActivity.Message)o;
                // Two messages are equal when all three strings match.
                if (Intrinsics.areEqual(this.text, message.text) && Intrinsics.areEqual(this.ctaText, message.ctaText) && Intrinsics.areEqual(this.ctaUrl, message.ctaUrl)) {
                    return true;
                }
            }
            return false;
        }
        
        @Override
        public int hashCode() {
            final String text = this.text;
            int hashCode = 0;
            int hashCode2;
            if (text != null) {
                hashCode2 = text.hashCode();
            }
            else {
                hashCode2 = 0;
            }
            final String ctaText = this.ctaText;
            int hashCode3;
            if (ctaText != null) {
                hashCode3 = ctaText.hashCode();
            }
            else {
                hashCode3 = 0;
            }
            final String ctaUrl = this.ctaUrl;
            if (ctaUrl != null) {
                hashCode = ctaUrl.hashCode();
            }
            // Combines the three string hashes in field order with multiplier 31.
            return ((hashCode2 * 31 + hashCode3) * 31 + hashCode);
        }
        
        @Override
        public String toString() {
            return "Message(text=" + this.text + ", ctaText=" + this.ctaText + ", ctaUrl=" + this.ctaUrl + ")";
        }
    }
    
    public static final class Companion
    {
        private Companion() {
        }

        public Companion(final kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Static bridges that let other classes in this package reach the private builder and
         * parser.
         */
        public static final Intent createIntent(final MessageActivity.Companion companion, final Context context, final MessageActivity.Message message) {
            return companion.buildIntent(context, message);
        }

        public static final MessageActivity.Message parseMessage(final MessageActivity.Companion companion, final JSONObject jsonObject) {
            return companion.parseMessage(jsonObject);
        }
        
        /**
         * Puts all three message fields into the intent as extras.
         */
        private final Intent buildIntent(final Context context, final Message message) {
            final Intent intent = new Intent(context, MessageActivity.class);
            intent.putExtra("text", message.getText());
            intent.putExtra("cta_text", message.getCtaText());
            intent.putExtra("cta_url", message.getCtaUrl());
            return intent;
        }
        
        private final Message parseMessage(final JSONObject jsonObject) {
            // Wraps the response and reads the text, cta_text and cta_url keys.
            final JsonFields jsonFields = new JsonFields(jsonObject);
            return new Message(jsonFields.optString("text"), jsonFields.optString("cta_text"), jsonFields.optString("cta_url"));
        }
        
        // Fetch at most once per day.
        private final boolean shouldFetch(final Context context) {
            // A missing key reads as 0, so the first call always fetches. The gap must be strictly
            // more than a day: exactly 24 hours after the last fetch returns false, and a clock
            // set back gives a negative gap and no fetch.
            return System.currentTimeMillis() - Prefs.instance.preferences(context).getLong("KEY_MESSAGE_LAST_FETCH_MS", 0L) > DateUtils.DAY_IN_MILLIS;
        }
        
        public final Intent createTextIntent(final Context context, final String message) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(message, "message");
            final Intent intent = new Intent(context, MessageActivity.class);
            intent.putExtra("text", message);
            return intent;
        }
        
        public final void fetchMessage(final Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            if (!this.shouldFetch(context)) {
                return;
            }
            // A GET request carrying an empty JSON body, with success and error handled by the
            // package's listener classes.
            final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, RemoteConfigKt.getRemoteConfig(Firebase.INSTANCE).getString("announcement_url"), new JSONObject(), new MessageResponseListener<>(context), MessageErrorListener.INSTANCE);
            // The timestamp is saved before the request is queued, so a failed fetch also waits a
            // full day before the next try.
            Prefs.instance.preferences(context).edit().putLong("KEY_MESSAGE_LAST_FETCH_MS", System.currentTimeMillis()).apply();
            final RequestQueueManager instance = RequestQueueManager.instance;
            // The queue gets the application context, while the success listener keeps the
            // caller's context for starting the screen.
            final Context applicationContext = context.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "context.applicationContext");
            instance.enqueue(applicationContext, request);
            // Logged only when a request is actually queued, not when the daily limit skips it.
            AnalyticsKt.logEvent(context, "MessageActivity#fetchMessage");
        }
    }
}
