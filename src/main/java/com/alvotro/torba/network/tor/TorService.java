/*
 * Foreground service that runs a Tor onion proxy on its own handler thread and shows start-up
 * progress in an ongoing notification. A START marks the service alive, posts the notification and
 * queues the start task. That task launches Tor and polls every 100 ms, moving the icon through
 * four stages until Tor runs, the service dies, the network drops or 90 s pass. State checks and
 * shutdown are posted to the same thread, so they run in order after the start task returns. A
 * STOP from the notification action clears the alive flag, then hands shutdown to the bound
 * listener or stops the service itself.
 */
package com.alvotro.torba.network.tor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.msopentech.thali.android.toronionproxy.AndroidOnionProxyManager;
import com.msopentech.thali.toronionproxy.OnionProxyManager;
import com.alvotro.torba.App;
import com.alvotro.torba.R;
import com.alvotro.torba.network.Utils;
import com.alvotro.torba.ui.MainActivity;

import java.io.IOException;
import java.util.Date;

public class TorService extends Service {
    /**
     * startForeground and notify both use this ID, so each update replaces the foreground
     * notification in place.
     */
    private static final int ONGOING_NOTIFICATION_ID = 6;
    /**
     * Bounds both the start task's wait here and TorLauncher's wait: 90000 ms is 90 s.
     */
    public static final int TIMEOUT_MILLIS = 90000;
    public final String CHANNEL_ID = "tor-service";
    private static final String fileStorageLocation = "torfiles";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private TorServiceBinder binder;
    private HandlerThread workThread;
    private Handler handler;
    private OnionProxyManager onionProxyManager;
    private Listener listener;
    /**
     * Written on the work thread by the isTorRunning callback and read on callers' threads, hence
     * volatile.
     */
    private volatile TorRunningState lastTorState = TorRunningState.NOT_RUNNING;
    /**
     * True from a START until a STOP or releaseSelf; the start loop, notification updates and
     * state checks read it across threads.
     */
    private volatile boolean isServiceAlive = false;

    private enum ProgressStage {
        STAGE_25, STAGE_50, STAGE_75, STAGE_100
    }

    public class TorServiceBinder extends Binder {
        TorService getService() {
            return TorService.this;
        }
    }

    @Override
    public void onCreate() {
        binder = new TorServiceBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Command command = Command.NONE;

        // Without the extra, command stays NONE and the call only returns.
        if (intent.getExtras() != null) {
            command = (Command) intent.getExtras().getSerializable("command");
        }

        // COMMAND: START
        if (command == Command.START && isTorRunning() != TorRunningState.RUNNING) {
            isServiceAlive = true;
            createNotification(this);
            startTorInWorkThread();
        }

        // COMMAND: STOP
        if (command == Command.STOP && listener != null) {
            isServiceAlive = false;
            closeTOR();
            listener.closeService();
        }

        // With no bound listener, the service stops itself instead of going through the launcher's
        // release().
        if (command == Command.STOP && listener == null) {
            releaseSelf();
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private String createChannel(Service service) {
        // Cached because updateNotification posts through the same manager.
        if (notificationManager == null) {
            notificationManager =
                    (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        "TOR channel",
                        NotificationManager.IMPORTANCE_DEFAULT
                );

                channel.setDescription("Shows if TOR is on at the moment");
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);

                // Register the channel with the system
                notificationManager.createNotificationChannel(channel);
            }
        

        return CHANNEL_ID;
    }

    public String getLastLog() {
        return onionProxyManager.getLastLog();
    }

    public int getTorPort() {
        // -1 remains when the lookup throws IOException; TorLauncher returns it and TorProxyConfig
        // rejects it as not running.
        int torPort = -1;

        try {
            torPort = onionProxyManager.getIPv4LocalHostSocksPort();
        } catch (IOException e) {
        }

        return torPort;
    }

    private String firstStatusName() {
        return "Инициализация...";
    }

    private PendingIntent getLaunchActivityPI(Service service) {
        Intent intent = new Intent(this, MainActivity.class);

        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getStopServicePI(Service service) {
        Intent intent = new Intent(getApplicationContext(), TorService.class);
        intent.putExtra("command", TorService.Command.STOP);

        // FLAG_UPDATE_CURRENT keeps the stop intent that the reused notification builder's action
        // already holds working when a later START builds the notification again.
        return PendingIntent.getService(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification buildNotification(Service service, String channelId) {
        PendingIntent launchActivityPI = getLaunchActivityPI(service);
        PendingIntent stopServicePI = getStopServicePI(service);

        NotificationCompat.Action stopAction = new NotificationCompat.Action.Builder(
                R.drawable.ic_close_legacy,
                "Остановить",
                stopServicePI).build();

        // Made once and reused, so the stop action is added only once, and a later START shows the
        // last icon and status text.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(service, channelId)
                    .setContentTitle("TOR-служба")
                    .setContentText(firstStatusName())
                    .setSmallIcon(R.drawable.ic_onion_icon_25_thin)
                    .setContentIntent(launchActivityPI)
                    .addAction(stopAction)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        return notificationBuilder.build();
    }

    private void updateNotification(String status, ProgressStage stage) {
        // Skipped once the alive flag is cleared, so a start task still looping after STOP posts
        // nothing more.
        if (!isServiceAlive) {
            return;
        }

        // An empty status leaves the notification unchanged.
        if (status.length() > 0) {
            if (notificationBuilder != null && notificationManager != null) {
                switch (stage) {
                    case STAGE_25:
                        notificationBuilder.setSmallIcon(R.drawable.ic_onion_icon_25_thin);
                        break;
                    case STAGE_50:
                        notificationBuilder.setSmallIcon(R.drawable.ic_onion_icon_50_thin);
                        break;
                    case STAGE_75:
                        notificationBuilder.setSmallIcon(R.drawable.ic_onion_icon_75_thin);
                        break;
                    case STAGE_100:
                        notificationBuilder.setSmallIcon(R.drawable.ic_onion_icon_100_thin);
                        break;
                }

                notificationBuilder.setContentText(status);
                notificationManager.notify(ONGOING_NOTIFICATION_ID, notificationBuilder.build());
            }
        }
    }

    public void createNotification(Service service) {
        String channelId = createChannel(service);
        // On API 26+ this must follow a foreground start in time; onStartCommand calls it only for
        // a START that finds Tor not running.
        service.startForeground(
                ONGOING_NOTIFICATION_ID,
                buildNotification(service, channelId)
        );
    }

    // Starts TOR on the worker thread
    private void startTorInWorkThread() {
        // Reset so a RUNNING from an earlier run is not returned before this run's first check.
        lastTorState = TorRunningState.NOT_RUNNING;

        // The thread is reused while alive; closeTOR may quit it, and then the next start builds a
        // new thread and handler.
        if (workThread == null || !workThread.isAlive()) {
            workThread = new HandlerThread("TOR service work thread");
            workThread.start();
            handler = new Handler(workThread.getLooper());
        }

        handler.post(() -> {
            try {
                // Starting TOR
                updateNotification(firstStatusName(), ProgressStage.STAGE_25);

                if (onionProxyManager == null) {
                    // Kept across runs, so a restart reuses this manager and its torfiles storage.
                    onionProxyManager = new AndroidOnionProxyManager(getApplicationContext(), fileStorageLocation);
                }

                // On false the task ends with no running notification, and the icon stays at the
                // first stage.
                if (!onionProxyManager.installAndStartTorOp()) {
                    return;
                }

                boolean is_presented_connected_msg = false;

                Date dateStarted = new Date();
                // ждать запуска тора, пока служба жива и есть сеть
                while (!onionProxyManager.isRunning() && isServiceAlive && Utils.isNetworkAvailable(App.get())) {
                    if (onionProxyManager.getLastLog().contains("LAUNCHED")) {
                        // Once a log line contains LAUNCHED the flag stays true, so the icon stays
                        // at 75 even when later lines lack it.
                        is_presented_connected_msg = true;
                    }

                    updateNotification(onionProxyManager.getLastLog(), is_presented_connected_msg ? ProgressStage.STAGE_75 : ProgressStage.STAGE_50);

                    // At 100 ms per pass the 90000 ms limit allows roughly 900 passes.
                    Thread.sleep(100);

                    // если ожидание подключения зависло 
                    if (new Date().getTime() - dateStarted.getTime() > TIMEOUT_MILLIS) {
                        break;
                    }
                }

                // Posted only when Tor runs, not after a timeout or lost network.
                if (onionProxyManager.isRunning()) {
                    updateNotification("Работает", ProgressStage.STAGE_100);
                }

                // If the service was stopped while Tor was starting, shutdown is queued from here
                // on the same thread.
                if (!isServiceAlive) {
                    closeTOR();
                }
            } catch (InterruptedException | IOException e) {
            }
        });
    }

    public enum Command {
        NONE,
        START,
        STOP
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder, whose getService returns this instance.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return false;
    }

    public enum TorRunningState {
        /**
         * Reported before any START has created the handler.
         */
        HANDLER_NOT_READY,
        SERVICE_STOPPED,
        NOT_RUNNING,
        RUNNING,
        ERROR
    }

    public void releaseSelf() {
        // The flag is cleared before closeTOR is queued, so a start loop on the work thread exits
        // at its next pass.
        isServiceAlive = false;
        closeTOR();
        stopForeground(true);
        stopSelf();
    }

    interface TorStatusResult {
        void onResult(TorRunningState state);
    }

    private TorRunningState checkTorState() {
        TorRunningState state = TorRunningState.NOT_RUNNING;

        // Checked before the manager, so a stopped service reports SERVICE_STOPPED even while Tor
        // is still up.
        if (!isServiceAlive) {
            return TorRunningState.SERVICE_STOPPED;
        }

        if (onionProxyManager == null) {
            return state;
        }

        try {
            state = onionProxyManager.isRunning() ? TorRunningState.RUNNING : TorRunningState.NOT_RUNNING;
        } catch (IOException e) {
            // TorLauncher treats ERROR as neither running nor stopped and keeps waiting.
            state = TorRunningState.ERROR;
        }

        return state;
    }

    private void checkTorStateAsync(TorStatusResult result) {
        if (handler == null) {
            // With no handler the callback runs at once on the caller's thread.
            result.onResult(TorRunningState.HANDLER_NOT_READY);
            return;
        }

        // Posted behind any running start task, so checks wait until that task returns.
        handler.post(() -> result.onResult(checkTorState()));
    }

    public TorRunningState isTorRunning() {
        // Returns the value from before this check, e.g. NOT_RUNNING on the first call after a
        // start even if Tor is up; only HANDLER_NOT_READY comes back at once.
        checkTorStateAsync(state -> lastTorState = state);

        return lastTorState;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void closeTOR() {
        // Before any start has made the handler there is nothing to stop.
        if (handler == null) {
            return;
        }

        handler.post(() -> {
            // Tor is stopped and the thread quit whether it runs or is still starting.
            if (onionProxyManager != null) {
                try {
                    onionProxyManager.stop();
                    // The thread quits only after stop succeeds; an IOException leaves it alive
                    // for the next start to reuse.
                    workThread.quit();
                } catch (IOException e) {
                }
            }
        });
    }

    public interface Listener {
        void closeService();
    }

}
