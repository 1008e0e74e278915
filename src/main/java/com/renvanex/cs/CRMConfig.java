/*
 * Stores two optional ids, a con request id and a talk session id, in the private "feedback_crm"
 * preferences so they survive app restarts; each has a getter, a saver and a remover.
 */
package com.renvanex.cs;

import android.content.Context;
import android.content.SharedPreferences;

public class CRMConfig {
    private SharedPreferences preferences;

    public CRMConfig(Context context) {
        this.preferences = context.getSharedPreferences("feedback_crm", Context.MODE_PRIVATE);
    }

    public String getLastConRequestId() {
        // Null means no id has been saved yet, or it was removed.
        return preferences.getString("crm_con_request_id", null);
    }

    public void saveLastConRequestId(String id) {
        // apply() writes to disk asynchronously, but later getters see the new value at once.
        preferences.edit().putString("crm_con_request_id", id).apply();
    }

    public void removeLastConRequestId() {
        preferences.edit().remove("crm_con_request_id").apply();
    }

    public String getLastTalkSessionId() {
        return preferences.getString("crm_talk_session_id", null);
    }

    public void saveLastTalkSessionId(String id) {
        preferences.edit().putString("crm_talk_session_id", id).apply();
    }

    public void removeLastTalkSessionId() {
        preferences.edit().remove("crm_talk_session_id").apply();
    }
}
