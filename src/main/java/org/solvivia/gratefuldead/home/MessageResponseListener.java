package org.solvivia.gratefuldead.home;

import android.content.Context;

import e.a.a.p;

import app.util.f_2;

import org.json.JSONObject;

/**
 * Opens MessageActivity with the context captured when the fetch was queued. T is unused.
 */
final class MessageResponseListener<T> implements p.b<JSONObject>
{
    final Context $context;
    
    MessageResponseListener(final Context context) {
        this.$context = context;
    }
    
    @Override
    public final void a(final JSONObject jsonObject) {
        final MessageActivity.Companion companion = MessageActivity.Companion;
        f_2.d(jsonObject, "response");
        final MessageActivity.Message message = MessageActivity.Companion.access$parseMessage(companion, jsonObject);
        // Only show the screen when the response carries a text.
        if (!f.v.c_2.e(message.getText())) {
            final Context $context = this.$context;
            $context.startActivity(MessageActivity.Companion.createIntent(MessageActivity.Companion, $context, message));
        }
    }
}
