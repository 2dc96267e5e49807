/*
 * Volley success callback for the announcement fetch. It parses the JSON response into a message
 * and, if the text is not blank, starts the announcement screen from the context captured when the
 * request was made.
 */
package org.solvivia.gratefuldead.home;

import android.content.Context;

import com.android.volley.Response;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

final class MessageResponseListener<T> implements Response.Listener<JSONObject>
{
    /**
     * Stored at request time and used later to start the screen when the response arrives.
     */
    final Context context;
    
    MessageResponseListener(final Context context) {
        this.context = context;
    }
    
    @Override
    public final void onResponse(final JSONObject jsonObject) {
        final MessageActivity.Companion companion = MessageActivity.Companion;
        Intrinsics.checkNotNullExpressionValue(jsonObject, "response");
        // Goes through the static bridge because the parser is private to the companion.
        final MessageActivity.Message message = MessageActivity.Companion.parseMessage(companion, jsonObject);
        // Only show the screen when the response carries a text.
        if (!kotlin.text.StringsKt.isBlank(message.getText())) {
            // The intent carries text, cta_text and cta_url, built by the companion.
            context.startActivity(MessageActivity.Companion.createIntent(MessageActivity.Companion, context, message));
        }
    }
}
