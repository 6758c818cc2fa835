/*
 * Wraps the server settings fetched by a task, together with any exception that occurred.
 */
package com.alvotro.torba.tasks.result;

import com.alvotro.dcr.ServerSettings;

public class SettingsTaskResult extends TaskResult {
    private ServerSettings settings;

    public SettingsTaskResult(Exception ex) {
        super(ex);
    }

    public SettingsTaskResult(Exception ex, ServerSettings settings) {
        // Chains to the exception constructor and then adds the settings, which stay null in the
        // single-argument form.
        this(ex);
        this.settings = settings;
    }

    public ServerSettings getSettings() {
        return settings;
    }
}
