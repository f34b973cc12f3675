/*
 * Android service that owns the scheduled actions, keyed by uuid, and drives each schedule with
 * exact AlarmManager alarms. startSchedule ticks a schedule, runs any action that is due, then
 * arms an alarm whose PendingIntent restarts this service with the action "tick.<uuid>". That
 * start command calls startSchedule again, forming a self-rearming loop. Schedules persist as JSON
 * in SharedPreferences and a file. A separate reboot schedule, built from a stored "between"
 * range, lives outside the map under the uuid "reboot". Callers send start intents through the
 * static helpers or bind briefly to get the instance.
 */
package com.telroto.lightcontrol.schedule;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.telroto.lightcontrol.function.Consumer;
import com.telroto.lightcontrol.library.R;
import com.telroto.lightcontrol.mqtt.MqttManager;
import com.telroto.lightcontrol.utils.CustomExceptionHandler;
import com.telroto.lightcontrol.utils.FileHelper;
import com.telroto.lightcontrol.utils.NotificationHelper;
import com.telroto.lightcontrol.utils.SuperUserRunner;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ScheduleService extends Service {
    public static final String TAG = "ScheduleService";
    /**
     * One request code shared by every tick PendingIntent; they stay distinct because each
     * intent's action carries the schedule uuid.
     */
    public static final int TICK_REQUEST = 1;
    public static final int EMPTY_REQUEST = 0;

    public static final String SET_ACTION = "set";
    public static final String ADD_ACTION = "add";
    public static final String START_ACTION = "start";
    public static final String SAVE_ACTION = "save";
    /**
     * Tick intents use this prefix followed by the uuid; onStartCommand takes the segment after
     * the first dot as the uuid.
     */
    public static final String TICK_ACTION = "tick.";
    public static final String SCHEDULE_EXTRA = "schedule";
    public static final String SCHEDULES_EXTRA = "schedules";
    public static final String NAME_EXTRA = "name";
    /**
     * Both constants are "reboot": REBOOT is the map key checked in loaded JSON, and REBOOT_ACTION
     * is the intent action and the reboot schedule's uuid.
     */
    public static final String REBOOT = "reboot";
    public static final String REBOOT_ACTION = "reboot";
    public static final String SCHEDULE_ITEM = "schedule";
    public static final String SCHEDULE_MANAGER = "ScheduleManager";

    /**
     * Keyed by each schedule's own uuid; the reboot schedule is never stored here, so it is never
     * saved with the others.
     */
    Map<String, Schedule> scheduleMap = new HashMap<>();
    AlarmManager alarmManager;
    /**
     * Main-looper handler used to repeat a fired action one and two seconds later.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Schedule rebootSchedule;
    ServiceBinder serviceBinder = new ServiceBinder();
    private static final int NOTIFICATION_ID = 1;
    private static final String rebootBetweenItem = "rebootBetween";
    private static final String SCHEDULE_SERVICE_CHANNEL = "com.telroto.lightcontrol.schedule";

    public ScheduleService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Runs on every service creation, so persisted schedules and the reboot alarm are re-armed
        // whenever the process is recreated.
        loadSchedules();
    }

    private void startAllSchedules() {
        for (Schedule schedule : scheduleMap.values()) {
            startSchedule(schedule);
        }
    }

    private void stopAllSchedules() {
        for (Schedule schedule : scheduleMap.values()) {
            stopSchedule(schedule);
        }
    }

    private void loadSchedules() {
        SharedPreferences sharedPreferences = getSharedPreferences(SCHEDULE_MANAGER, Context.MODE_PRIVATE);
        // With nothing stored yet, the reboot window defaults to 2:00-4:00.
        String rebootTime = sharedPreferences.getString(rebootBetweenItem, "2:00-4:00");
        setRebootSchedule(rebootTime);

        String json = sharedPreferences.getString(SCHEDULE_ITEM, "");
        loadSchedulesFromText(json);
    }

    private void setRebootSchedule(String rebootTime) {

        // The "reboot" string command passes Schedule's non-empty check but is skipped as a
        // non-object, so the lambda added below becomes the only action.
        String json = "{\"between\":\"REBOOT_BETWEEN\",\"commands\":[\"reboot\"]}".replace("REBOOT_BETWEEN", rebootTime);
        try {
            rebootSchedule = new Gson().fromJson(json, Schedule.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            // On a JsonSyntaxException the default 2:00-4:00 window is used instead.
            json = "{\"between\":\"2:00-4:00\",\"commands\":[\"reboot\"]}";
            rebootSchedule = new Gson().fromJson(json, Schedule.class);
        }
        // A fixed uuid gives the stable tick action "tick.reboot", which startSchedule(String)
        // routes back to this field.
        rebootSchedule.setUuid(REBOOT_ACTION);
        rebootSchedule.getActions().add((Runnable) () -> {
            // Reboots only when MqttManager.isAutoStart() is true and superuser access is
            // available; otherwise the tick passes silently.
            if (MqttManager.isAutoStart() && SuperUserRunner.canSU()) {
                // have SU permission to reboot
                CustomExceptionHandler.uploadLog("Scheduled reboot");
                SuperUserRunner.reboot();
            }
        });
        // A fresh schedule only computes its first time here. Its PendingIntent equals the
        // previous reboot schedule's, so the new alarm replaces the old one.
        startSchedule(rebootSchedule);
    }


    private void saveSchedules() {
        SharedPreferences sharedPreferences = getSharedPreferences(SCHEDULE_MANAGER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // getSchedulesText serializes only scheduleMap, so the reboot window is kept separately
        // under rebootBetweenItem.
        String jsonText = getSchedulesText();
        editor.putString(SCHEDULE_ITEM, jsonText);
        // apply() writes asynchronously; the same text is also handed to FileHelper as
        // "schedule.json".
        editor.apply();

        Toast.makeText(this, R.string.schedule_saved, Toast.LENGTH_LONG).show();
        FileHelper.overwriteJson(this, "schedule.json", jsonText);
    }

    public String getSchedulesText() {
        // The TypeToken makes Gson treat values as Schedule, so each goes through
        // ScheduleTypeAdapter.
        return new Gson().toJson(scheduleMap, new TypeToken<Map<String, Schedule>>() {
        }.getType());
    }


    private boolean loadSchedulesFromText(String json) {
        // Alarms for the current map are cancelled first, using uuids from the old map, before it
        // is replaced.
        stopAllSchedules();

        if (!json.isEmpty()) {
            try {
                Map<String, Schedule> newScheduleMap = new Gson().fromJson(json, new TypeToken<Map<String, Schedule>>() {
                }.getType());
                scheduleMap.clear();

                // A "reboot" entry is not kept as a normal schedule; its "between" text, read back
                // through the adapter, resets and persists the reboot window.
                if (newScheduleMap.containsKey(REBOOT)) {
                    Schedule schedule = newScheduleMap.get(REBOOT);
                    newScheduleMap.remove(REBOOT);
                    try {
                        JsonElement jsonElement = new Gson().toJsonTree(schedule);
                        String between = ((JsonObject) jsonElement).get("between").getAsString();
                        setAndSaveRebootSchedule(between);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                for (Schedule schedule : newScheduleMap.values()) {
                    // Entries are re-keyed by each schedule's uuid rather than by the JSON map
                    // key.
                    scheduleMap.put(schedule.getUuid(), schedule);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            // if any exception is thrown by action items, this function will throw out
            startAllSchedules();
        } else {
            // Empty text clears the map and reports success without starting anything.
            scheduleMap.clear();
        }
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            int titleId = R.string.schedule_service;
            int textId = R.string.start_schedule_service;
            if (null != action) {
                // Tick intents match none of these cases and are handled after the switch.
                switch (action) {
                    case SET_ACTION:
                        String schedules = intent.getStringExtra(SCHEDULES_EXTRA);
                        if (null != schedules && !schedules.isEmpty()) {
                            if (loadSchedulesFromText(schedules)) {
                                // Persist only when parsing succeeded, so malformed text never
                                // overwrites the stored schedules.
                                saveSchedules();
                            }
                        }
                        break;
                    case ADD_ACTION:
                        addScheduleText(intent.getStringExtra(SCHEDULE_EXTRA));
                        break;
                    case REBOOT_ACTION:
                        String rebootBetween = intent.getStringExtra(rebootBetweenItem);
                        setAndSaveRebootSchedule(rebootBetween);
                        break;
                    case SAVE_ACTION:
                        FileHelper.overwriteJson(this, intent.getStringExtra(NAME_EXTRA), getSchedulesText());
                        break;
                    case START_ACTION:
                        startAllSchedules();
                        break;
                    // "gateway" only changes the notification title and text shown below.
                    case "gateway":
                        titleId = R.string.gateway;
                        textId = R.string.gateway_started;
                        break;
                }

                if (action.startsWith(TICK_ACTION)) {
                    // For example, "tick.<uuid>" splits on '.', and element 1 is passed as the
                    // uuid to look up.
                    startSchedule(action.split("\\.")[1]);
                }
            }

            // On Android O and later, each non-null start intent re-promotes the service to the
            // foreground. This matches startForegroundService in createService, which expects
            // startForeground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = NotificationHelper.createNotification(this, SCHEDULE_SERVICE_CHANNEL, titleId,
                        PendingIntent.getService(this, EMPTY_REQUEST, new Intent(this, getClass()),
                                PendingIntent.FLAG_UPDATE_CURRENT));
                notification.extras.putCharSequence(Notification.EXTRA_TEXT, getString(textId));
                startForeground(NOTIFICATION_ID, notification);

                Log.i(TAG, "StartForeground");
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    protected void setAndSaveRebootSchedule(String rebootBetween) {
        // The window is stored first so that the next loadSchedules rebuilds the same reboot
        // schedule.
        SharedPreferences sharedPreferences = getSharedPreferences(SCHEDULE_MANAGER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(rebootBetweenItem, rebootBetween);
        editor.apply();
        setRebootSchedule(rebootBetween);
    }

    public void startSchedule(String uuid) {

        // "reboot" routes to the reboot schedule; an unknown uuid, such as an alarm left from a
        // removed schedule, is ignored.
        Schedule schedule = uuid.equals(REBOOT_ACTION) ? rebootSchedule : scheduleMap.get(uuid);
        if (schedule != null) {
            startSchedule(schedule);
        }
    }

    public void addScheduleText(String text) {
        try {
            Schedule schedule = new Gson().fromJson(text, Schedule.class);
            // A schedule with the same uuid has its alarm cancelled and is replaced, so adding
            // also serves as editing.
            if (scheduleMap.containsKey(schedule.getUuid())) {
                stopSchedule(scheduleMap.get(schedule.getUuid()));
            }
            scheduleMap.put(schedule.getUuid(), schedule);
            saveSchedules();
            // The new schedule's first tick only arms its alarm; any parse or save failure is
            // logged and nothing changes in the alarms.
            startSchedule(schedule);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopSchedule(Schedule schedule) {
        // An equal PendingIntent (same request code and same "tick.<uuid>" action) is rebuilt
        // here, which is what AlarmManager.cancel matches on.
        PendingIntent pendingIntent = getPendingIntent(schedule);
        alarmManager.cancel(pendingIntent);
    }

    private void startSchedule(Schedule schedule) {
        Calendar calendar = Calendar.getInstance();

        // Called both when arming and when the alarm fires. At that point calendar has reached
        // nextTime and tick returns the due action.
        Schedule.TickInfo tickInfo = schedule.tick(this, calendar);
        Calendar nextTime = tickInfo.getNextTime();

        // run immediately
        final Runnable action = tickInfo.getAction();
        if (action != null) {
            // A due action runs three times: now, after 1 s and after 2 s, all on the main looper.
            action.run();
            handler.postDelayed(action, 1000);
            handler.postDelayed(action, 2000);
        }

        long timeInMillis = nextTime.getTimeInMillis();
        PendingIntent pendingIntent = getPendingIntent(schedule);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setExactAndAllowWhileIdle exists since API level 23
            Log.d(TAG, "Alarm schedule using setExactAndAllowWhileIdle, next: " + nextTime.get(Calendar.HOUR_OF_DAY) +
                    ":" + nextTime.get(Calendar.MINUTE));
            // RTC_WAKEUP with an exact, idle-allowed alarm fires at the wall-clock time even in
            // Doze. Arming again with an equal PendingIntent replaces the previous alarm for this
            // schedule.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        } else {
            Log.d(TAG, "Alarm schedule using setExact, delay: " + nextTime.get(Calendar.HOUR_OF_DAY) +
                    ":" + nextTime.get(Calendar.MINUTE));
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        }
    }

    private PendingIntent getPendingIntent(Schedule schedule) {
        // The per-uuid action keeps each schedule's PendingIntent distinct and lets onStartCommand
        // recover the uuid; the explicit class targets this service.
        final Intent tickIntent = new Intent(TICK_ACTION + schedule.getUuid());
        tickIntent.setClass(this, this.getClass());
        return PendingIntent.getService(this, TICK_REQUEST, tickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }

    class ServiceBinder extends Binder {
        /**
         * Returns the instance directly, which only works for clients bound in the same process.
         */
        ScheduleService getService() {
            return ScheduleService.this;
        }
    }

    public static void createService(Context context, Consumer<ScheduleService> consumer) {
        // An intent with no action only starts the service and shows the default notification.
        createService(context, new Intent(), consumer);
    }

    public static void createService(Context context, String namespace, Consumer<ScheduleService> consumer) {
        // The namespace becomes the intent action; for example, "gateway" or "start".
        createService(context, new Intent(namespace), consumer);
    }


    public static void createService(Context context, Intent intent) {
        createService(context, intent, null);
    }

    public static void createService(Context context, Intent intent, final Consumer<ScheduleService> consumer) {
        // The application context outlives the caller, so the temporary binding does not depend on
        // an Activity's lifetime.
        context = context.getApplicationContext();
        intent.setClass(context, ScheduleService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }

        if(null != consumer){
            final Context bindContext = context;
            // The binding is one-shot: the consumer receives the instance once, and the connection
            // is unbound right after.
            context.bindService(intent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    ScheduleService scheduleService = ((ServiceBinder) service).getService();
                    consumer.accept(scheduleService);
                    bindContext.unbindService(this);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                }
            }, Context.BIND_AUTO_CREATE);
        }
    }

    public static void loadSchedules(Context context, String jsonText) {
        // Parsed, then saved only if the parse succeeds, via SET_ACTION in onStartCommand.
        Intent startIntent = new Intent(SET_ACTION);
        startIntent.putExtra(SCHEDULES_EXTRA, jsonText);
        createService(context, startIntent);
    }

    public static void saveSchedules(Context context, String name) {
        Intent startIntent = new Intent(SAVE_ACTION);
        startIntent.putExtra(NAME_EXTRA, name);
        createService(context, startIntent);
    }

    public static void rebootBetween(Context context, String between) {
        // Stored under rebootBetweenItem and applied through setAndSaveRebootSchedule.
        Intent intent = new Intent(REBOOT_ACTION);
        intent.putExtra(rebootBetweenItem, between);
        createService(context, intent);
    }
}
