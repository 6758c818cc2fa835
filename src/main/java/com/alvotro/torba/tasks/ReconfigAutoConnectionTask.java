/*
 * Refreshes the server settings, then re-selects the automatic connection config when the current
 * one is not direct. It downloads settings over the direct connection and waits for them first. It
 * leaves early when the current config is direct or the forced config does not apply. It notifies
 * the app connection only when the chosen config type differs from the current one. Every path
 * returns the same empty result, so callers learn nothing about the outcome from it.
 */
package com.alvotro.torba.tasks;

import com.orhanobut.logger.Logger;
import com.alvotro.torba.App;
import com.alvotro.torba.network.config.AutoConfig;
import com.alvotro.torba.network.config.Config;
import com.alvotro.torba.network.config.ConfigFactory;
import com.alvotro.torba.network.config.DirectConfig;
import com.alvotro.torba.tasks.result.TaskResult;

import java.util.concurrent.ExecutionException;

public class ReconfigAutoConnectionTask extends SingleThreadProxyResultTask<TaskResult> {

    private final AutoConfig currentAutoConfig;

    public ReconfigAutoConnectionTask(AutoConfig currentConfig) {
        this.currentAutoConfig = currentConfig;
    }

    @Override
    protected TaskResult doInBackground() {
        // Returned unchanged on every path.
        TaskResult result = new TaskResult(null);

        Logger.d("mylog START RECONFIGURING TASK ============, currConfig: " + currentAutoConfig.getTypeName());

        // Сначала синхронно получаем настройки сервера напрямую.
        GetServerSettingsTask s = new GetServerSettingsTask(App.get().getDirectConnection(), GetServerSettingsTask.CacheStrategy.NO_CACHE);
        try {
            // Blocks this background thread until the settings task ends. Its result is discarded
            // and failures are only printed, so reconfiguration goes on regardless.
            s.execute().get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        //Если сейчас настроено DirectConnection, переконфигурация не нужна, выходим
        if (currentAutoConfig.getCurrentConfig() instanceof DirectConfig) {
            // Direct configs are left alone, and no forced config is built.
            Logger.d("mylog RECONFIG: Not needed!");
            return result;
        }

        //first try request with forceUpdate cause
        Config newConfig = new ConfigFactory("auto_force_update").createConfig();
        // The config is built from the "auto_force_update" type and applied before its state is
        // checked.
        newConfig.apply();

        //если все равно не применилось, или ничего вообще не получилось, то ничего не надо делать вообще
        if (newConfig.isNotApplied() || newConfig.getTypeName().equals("unknown")) {
            // A config that did not apply, or whose type is "unknown", leaves the current
            // connection untouched.
            Logger.d("mylog RECONFIG: Not applied, returned");
            return result;
        }

        // Compared by type name only, so a new config of the same type is not reported as a
        // change.
        if (!newConfig.getTypeName().equals(currentAutoConfig.getTypeName())) {
            Logger.d("mylog RECONFIG: Started onConfigChanged(), newConfig: " + newConfig.getTypeName());
            App.get().getConnection().onConfigChanged();
        }

        Logger.d("mylog RECONFIG: ============== FINISHED ==============, newConfig: " + newConfig.getTypeName());

        return result;
    }
}
