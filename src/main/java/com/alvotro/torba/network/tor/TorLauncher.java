/*
 * Starts the Tor service, binds to it and waits on the calling thread until it reports Tor
 * running, then returns its local port. startBlocking binds and starts the service, then polls
 * every 100 ms. The connection callbacks set and clear the bound service. release(), also handed
 * to the service as its close listener, unbinds, stops the service and sets a flag that ends the
 * wait.
 */
package com.alvotro.torba.network.tor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.alvotro.torba.App;
import com.alvotro.torba.network.Utils;

import java.util.Date;

public class TorLauncher {
    private volatile TorService torService;
    /**
     * Set by release() and cleared at the start of startBlocking; the wait loop reads it to stop
     * early.
     */
    private volatile boolean isReleasedManually = false;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            TorService.TorServiceBinder binder = (TorService.TorServiceBinder) service;
            torService = binder.getService();
            // The service calls this listener for a STOP command, so stopping from its
            // notification runs release() here.
            torService.setListener(TorLauncher.this::release);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            torService = null;
        }
    };
    private final Context ctx;

    public TorLauncher(Context ctx) {
        this.ctx = ctx;
    }

    private void bindServiceToContext() {
        ctx.bindService(createIntent(), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private Intent createIntent() {
        return new Intent(ctx, TorService.class);
    }

    /**
     * Synchronized, and the field is nulled, so a second release() finds nothing bound and skips
     * releaseSelf and unbindService.
     */
    private synchronized void safeUnbindService() {
        if (torService != null) {
            torService.releaseSelf();
            ctx.unbindService(serviceConnection);
            torService = null;
        }
    }

    public void release() {
        safeUnbindService();
        // stopService runs even when nothing is bound, so a service started but not yet connected
        // is stopped too.
        ctx.stopService(createIntent());
        isReleasedManually = true;
    }

    public int startBlocking() throws Exception {
        // Cleared first, so a release() left from an earlier run does not end this wait at once.
        isReleasedManually = false;
        Intent intent = createIntent();
        intent.putExtra("command", TorService.Command.START);

        // Both branches bind before starting; from API 26 the foreground start is answered by the
        // service's startForeground call in createNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bindServiceToContext();
            ctx.startForegroundService(intent);
        } else {
            bindServiceToContext();
            ctx.startService(intent);
        }

        Date startedDate = new Date();
        // isTorRunning returns the previous check's result and queues a new one, so each 100 ms
        // pass sees a value one check old. The service is read once per check, as release() on
        // the main thread may clear it meanwhile.
        TorService service;
        while ((service = torService) == null || service.isTorRunning() != TorService.TorRunningState.RUNNING) {
            Thread.sleep(100);

            if (isReleasedManually) {
                break;
            }

            // A service whose alive flag is cleared reports SERVICE_STOPPED, so a STOP from the
            // notification also ends the wait, one pass late as results are one check old.
            if ((service = torService) != null && service.isTorRunning() == TorService.TorRunningState.SERVICE_STOPPED) {
                break;
            }

            // сбросить, если интернет вдруг стал недоступен
            if (!Utils.isNetworkAvailable(App.get())) {
                release();
                break;
            }

            // сбросить, если ожидание закончилось 
            if (new Date().getTime() - startedDate.getTime() > TorService.TIMEOUT_MILLIS) {
                // With TIMEOUT_MILLIS at 90000, a start not running 90 s after startedDate is
                // released here.
                release();
                break;
            }
        }

        service = torService;
        // 0 when no service is bound, as after release(); otherwise getTorPort's value, which
        // prepare() rejects unless above 0.
        return service == null ? 0 : service.getTorPort();
    }
}
