/*
 * Runs a list of actions on a timer, filtered by day. The owner polls tick with the current time.
 * The first call only computes when to fire next and which action to run then. Later calls return
 * that action once the due time is reached and the day filter allows it, then move on to the next
 * time. A Gson adapter maps the schedule to and from JSON, with exactly one timer key ("interval",
 * "timers" or "between") holding time strings, an optional "day", "uuid" and "name", and a
 * "commands" array.
 */
package com.telroto.lightcontrol.schedule;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import lombok.Data;

/**
 * Each schedule has an action list, a timer to control the interval or time of the schedule, and
 * a day filter
 */

@JsonAdapter(Schedule.ScheduleTypeAdapter.class)
public class Schedule {
    /**
     * Final and shared by reference through getActions; list order defines the positions that the
     * timer's results are reduced onto.
     */
    final List<Runnable> actions = new ArrayList<>();
    String name;
    String uuid;
    Timer timer;
    /**
     * Null until the first tick, which is how tick tells initialisation apart from a real check;
     * deserialized schedules always start with it null.
     */
    Calendar nextTime;
    /**
     * Index into actions of the action due at nextTime, already reduced modulo the action count.
     */
    int pos;

    /**
     * The default Day comes from the constructor; deserialization either replaces it with the JSON
     * "day" or sets its weekday byte to 0xff.
     */
    Day day;

    public void setName(String name){
        this.name = name;
    }


    /**
     * Every new instance gets a random UUID string, which deserialization overwrites when the JSON
     * carries "uuid".
     */
    public Schedule() {
        uuid = generateUuid();
        day = new Day();
    }

    public String getUuid(){
        return uuid;
    }

    public void setUuid(String uuid){
        this.uuid = uuid;
    }

    private static String generateUuid(){
        return UUID.randomUUID().toString();
    }

    /**
     * Falls back to the uuid so log lines always identify the schedule.
     */
    String getName(){
        return name == null ? uuid : name;
    }

    public List<Runnable> getActions() {
        return actions;
    }

    public Timer getTimer() {
        return timer;
    }

    public void setTimer(Timer timer) {
        this.timer = timer;
    }

    /**
     * tick needs both: it calls the timer directly and reduces positions modulo actions.size(),
     * which throws ArithmeticException on an empty list.
     */
    public boolean isValid() {
        return timer != null && actions.size() > 0;
    }

    public Day getDay() {
        return day;
    }

    public void setDay(Day day) {
        this.day = day;
    }

    /**
     * A function should be called on every second (or a little longer)
     *
     * @param calendar use to determine the action is enabled
     * @return indicates the action to trigger and the next time it should be called again
     */
    public TickInfo tick(Context context, Calendar calendar) {
        // First call: schedule only, return a null action so nothing runs at start-up.
        if(nextTime == null){
            Timer.TimePosition timePosition = timer.nextTime(calendar);
            // The timer's position may exceed the action count; for example, position 5 with 2
            // actions selects action 1.
            pos = timePosition.getPosition() % actions.size();
            nextTime = timePosition.getTime();
            return new TickInfo(nextTime, null);
        }

        Runnable action = null;
        // Before the due time, the same nextTime and a null action are returned, so a caller woken
        // early simply re-arms for the same moment.
        if (calendar.getTimeInMillis() >= nextTime.getTimeInMillis()) {
            // The day filter only suppresses the action; the next time is still advanced below, so
            // an inactive day is skipped rather than retried.
            if (day.isActiveDay(context, calendar)) {
                action = actions.get(pos);
                Log.i("Schedule", "Schedule " + getName() + " call action " + pos);
            }
            // The next time is computed from the given calendar rather than from the old nextTime,
            // so late ticks do not replay missed triggers.
            Timer.TimePosition timePosition = timer.nextTime(calendar);
            pos = timePosition.getPosition() % actions.size();
            nextTime = timePosition.getTime();
        }
        return new TickInfo(nextTime, action);
    }

    /**
     * Appending shifts no existing positions; the new action takes the next index.
     */
    public void addAction(Runnable runnable) {
        actions.add(runnable);
    }

    /**
     * Replaces any existing timer; the interval is in seconds, as produced by fromTime from an
     * "interval" string.
     */
    public void setInterval(int interval) {
        RepeatedTimer timer = new RepeatedTimer();
        timer.setInterval(interval);
        this.timer = timer;
    }

    public static class ScheduleTypeAdapter implements JsonSerializer<Schedule>, JsonDeserializer<Schedule> {
        @Override
        public Schedule deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (!(json instanceof JsonObject)) {
                throw new JsonParseException("Invalid element type");
            }

            JsonObject jsonObject = (JsonObject) json;
            // Starting from a new Schedule gives a fresh uuid and a default Day before the JSON
            // fields are applied.
            Schedule schedule = new Schedule();
            schedule.fromJsonObject(jsonObject, context);
            return schedule;
        }

        @Override
        public JsonElement serialize(Schedule src, Type typeOfSrc, JsonSerializationContext context) {
            return src.toJsonObject(context);
        }
    }

    /**
     * The timer keys are checked in order, so "interval" wins over "timers", which wins over
     * "between"; having none of them is an error.
     */
    private void fromJsonObject(JsonObject obj, JsonDeserializationContext context) throws JsonParseException {
        // timer from the time strings, in seconds of day
        if (obj.has("interval")) {
            setInterval(fromTime(obj.get("interval").getAsString()));
        } else if (obj.has("timers")) {
            JsonArray shotTimers = obj.getAsJsonArray("timers");
            MultipleShotsTimer timer = new MultipleShotsTimer();
            for (int i = 0; i < shotTimers.size(); i++) {
                timer.addTimer(fromTime(shotTimers.get(i).getAsString()));
            }
            this.timer = timer;
        } else if (obj.has("between")) {
            String between = obj.get("between").getAsString();
            // For example, "2:00-4:00" splits into begin 7200 and end 14400 seconds of day; any
            // extra '-' makes the length check fail.
            String[] betweens = between.split("-");
            if(betweens.length != 2){
                throw new JsonParseException("Invalid between string");
            }

            RandomTimer timer = new RandomTimer();
            timer.setBegin(fromTime(betweens[0]));
            timer.setEnd(fromTime(betweens[1]));
            this.timer = timer;
        } else {
            throw new JsonParseException("No valid timer");
        }

        if(obj.has("day")){
            day = context.deserialize(obj.get("day"), Day.class);
        } else{
            day.setWeekDay((byte)0xff);
        }

        if(obj.has("uuid")){
            uuid = obj.get("uuid").getAsString();
        }

        // An absent name is reset to null so getName falls back to the uuid.
        if(obj.has("name")){
            name = obj.get("name").getAsString();
        } else{
            name = null;
        }

        // Elements that are not objects with an "action" member are skipped below, so a list such
        // as ["reboot"] passes this non-empty check yet yields no actions.
        JsonArray cmds = obj.getAsJsonArray("commands");
        if (cmds == null || cmds.size() == 0) {
            throw new JsonParseException("No action");
        }
        // Cleared before refilling so repeated deserialization into the same instance does not
        // accumulate actions.
        actions.clear();
        for (int i = 0; i < cmds.size(); i++) {
            JsonElement element = cmds.get(i);
            if(!(element instanceof JsonObject) || !((JsonObject)element).has("action")){
                continue;
            }
            // Each command object is built as a CommandRunnable through the Gson context.
            addAction(context.deserialize(element, CommandRunnable.class));
        }
    }

    /**
     * Accepts "H:MM" or "H:MM:SS" and returns seconds of day; for example, "7:30" gives 27000 and
     * "07:30:15" gives 27015. Parts beyond the third are ignored.
     */
    private static int fromTime(String time) throws JsonParseException {
        String[] parts = time.split(":");
        if (parts.length < 2) {
            throw new JsonParseException("Invalid time format");
        }
        try {
            int hour = Integer.parseInt(parts[0]);
            if (hour < 0 || hour >= 24) {
                throw new JsonParseException("Invalid hour format");
            }
            int minute = Integer.parseInt(parts[1]);
            if (minute < 0 || minute >= 60) {
                throw new JsonParseException("Invalid minute format");
            }
            int second = 0;
            if (parts.length > 2) {
                second = Integer.parseInt(parts[2]);
                if (second < 0 || second >= 60) {
                    throw new JsonParseException("Invalid second format");
                }
            }

            return hour * 3600 + minute * 60 + second;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            throw new JsonParseException("Invalid time format");
        }
    }


    /**
     * Mirrors fromJsonObject: the runtime timer class picks the key, so a serialized schedule
     * reads back with the same timer kind.
     */
    private JsonElement toJsonObject(JsonSerializationContext context) {
        JsonObject obj = new JsonObject();

        if (timer instanceof RepeatedTimer) {
            obj.add("interval", new JsonPrimitive(formatTime(((RepeatedTimer) timer).getInterval())));
        } else if (timer instanceof MultipleShotsTimer) {
            MultipleShotsTimer multipleShotsTimer = (MultipleShotsTimer) timer;
            JsonArray shotTimers = new JsonArray();
            for(Integer t : multipleShotsTimer.getOneShotTimers()){
                shotTimers.add(formatTime(t));
            }
            obj.add("timers", shotTimers);
        } else if(timer instanceof RandomTimer) {
            // Between
            RandomTimer randomTimer = (RandomTimer) timer;
            obj.add("between", new JsonPrimitive(formatTime(randomTimer.getBegin()) + "-" + formatTime(randomTimer.getEnd())));
        } else {
            // A null timer also reaches this branch, because instanceof is false for null.
            throw new IllegalArgumentException("Unsupported timer");
        }

        // "day" is written only when day.anyDay() returns false; without it, reading sets the
        // weekday byte to 0xff.
        if(!day.anyDay()) {
            obj.add("day", context.serialize(day));
        }
        // The uuid is always written so a reload keeps the same id and therefore the same alarm
        // intent.
        obj.add("uuid", new JsonPrimitive(uuid));

        if(name != null) {
            obj.add("name", new JsonPrimitive(name));
        }

        JsonArray commands = new JsonArray();
        for (Runnable runnable : actions) {
            commands.add(context.serialize(runnable));
        }
        obj.add("commands", commands);
        return obj;
    }

    /**
     * Seconds are dropped when zero; for example, 27000 gives "07:30" and 27015 gives "07:30:15",
     * and both forms are accepted by fromTime.
     */
    private static String formatTime(int sec) {
        int seconds = sec % 60;
        if (seconds == 0) {
            return String.format("%02d:%02d", sec / 3600, (sec / 60) % 60);
        }
        return String.format("%02d:%02d:%02d", sec / 3600, (sec / 60) % 60, seconds);
    }


    @Data
    static class TickInfo {
        Calendar nextTime;
        Runnable action;

        public TickInfo(Calendar nextTime, Runnable action) {
            this.nextTime = nextTime;
            this.action = action;
        }
    }
}
