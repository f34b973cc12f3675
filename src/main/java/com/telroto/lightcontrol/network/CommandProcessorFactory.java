/*
 * Static registry that maps lower-cased action names to processors and dispatches incoming
 * commands to them. registerCommandProcessors needs setGetContext first. It registers debug,
 * reboot, rebootSetting, upgrade and schedule, then the lamp actions, including one for each
 * CommandMapper-annotated RemoteCommand field, with the processor class chosen from the
 * annotation. registerPublishCommand works in the other direction: it listens for lamp field
 * changes named by PublishMapper fields and hands report packets to the publisher set by
 * setPublisher. All state is static and shared.
 */
package com.telroto.lightcontrol.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.function.Consumer;
import com.telroto.lightcontrol.group.SceneParamsSetting;
import com.telroto.lightcontrol.group.SceneSolution;
import com.telroto.lightcontrol.library.R;
import com.telroto.lightcontrol.network.annotation.CommandMapper;
import com.telroto.lightcontrol.network.annotation.PublishMapper;
import com.telroto.lightcontrol.schedule.ScheduleService;
import com.telroto.lightcontrol.utils.CustomExceptionHandler;
import com.telroto.lightcontrol.utils.SuperUserRunner;
import com.telroto.lightcontrol.utils.UpgradeHelper;
import com.telroto.lightcontrol.view.IGetContext;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class CommandProcessorFactory {
    /**
     * registerCommandProcessor stores keys lower-cased, and registering the same action again
     * replaces the earlier processor.
     */
    public static Map<String, ICommandProcessor> commandProcessorMap = new HashMap<>();
    /**
     * Maps a remote command string to its localized label from R.string.
     */
    public static Map<String, String> commandNameMap = new HashMap<>();
    /**
     * Maps a lamp field name to the PublishCommand field whose static value is the published
     * method name.
     */
    public static Map<String, Field> mapFieldToPublishCommand = new HashMap<>();
    private static Consumer<LampReportPacket> publisher;
    private static IGetContext getContext;

    public static void setPublisher(Consumer<LampReportPacket> publisher) {
        CommandProcessorFactory.publisher = publisher;
    }

    public static void setGetContext(IGetContext getContext) {
        CommandProcessorFactory.getContext = getContext;
    }

    public static void processCommand(Command command) {
        if (commandProcessorMap.isEmpty()) {
            CustomExceptionHandler.uploadLog("No Command Processor");
            return;
        }
        if (command.action != null) {
            // Lower-casing matches the stored keys, so the action lookup ignores case; unknown
            // actions are ignored silently.
            String action = command.action.toLowerCase();
            if (commandProcessorMap.containsKey(action)) {
                ICommandProcessor processor = commandProcessorMap.get(action);
                // Debug is switched off while the processor runs and switched back on afterwards
                // only if it was on before. Exceptions are caught and logged, so the restore still
                // runs after them.
                boolean disableDebug = LampManager.isDisableDebug();
                if (!disableDebug) LampManager.setDisableDebug(true);
                try {
                    processor.process(command);
                } catch (Exception e) {
                    e.printStackTrace();
                    CustomExceptionHandler.uploadLog(e);
                }
                if (!disableDebug) LampManager.setDisableDebug(false);
            }
        }
    }

    public static String getRemoteCommandName(String command) {
        // Falls back to the command string itself when no label was found.
        return commandNameMap.containsKey(command) ? commandNameMap.get(command) : command;
    }

    public static void registerCommandProcessor(String action, ICommandProcessor processor) {
        commandProcessorMap.put(action.toLowerCase(), processor);
    }

    public static void registerCommandProcessors() {
        // getContext must be set before this call.
        Context context = getContext.getContext();
        registerCommandProcessor("debug", command -> CustomExceptionHandler.uploadLog("Mqtt Debug"));
        registerCommandProcessor("reboot", command -> {
            // The delay defaults to 10 seconds, and an empty or non-numeric parameter keeps that
            // default. For example, "30" posts the reboot 30000 ms later.
            int second = 10;
            String sec=command.getParamsString();
            if(sec!=null && !sec.isEmpty()){
                try{
                    second=Integer.parseInt(sec);
                }catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            (new Handler(Looper.getMainLooper())).postDelayed(SuperUserRunner::reboot, second * 1000);
        });
        registerCommandProcessor("rebootSetting", command -> ScheduleService.rebootBetween(context, command.getParamsString()));
        registerCommandProcessor("upgrade", command->UpgradeHelper.checkAndUpgrade(context));
        registerCommandProcessor("schedule", command -> ScheduleService.loadSchedules(context, command.getParamsString()));
        registerLampCommandProcessors(context);
    }

    public static void registerLampCommandProcessors(Context context) {
        registerCommandProcessor("pasteScene", command -> {
            // Replaces all scenes with the posted solution, saves it and then applies it.
            SceneSolution solution = SceneSolution.getGson(context).fromJson(command.getParams(), SceneSolution.class);
            LampManager.setScenes(solution);
            LampManager.saveScenes(context);
            solution.applyToScene();
        });
        registerCommandProcessor("setScene", command -> {
            SceneParamsSetting setting = SceneSolution.getGson(context)
                    .fromJson(command.getParams(), SceneParamsSetting.class);
            // The index is 1-based and values below 1 become 1. Scenes are created until the count
            // reaches the index. For example, index 3 with one stored scene creates two more and
            // selects position 2.
            int index = setting.getIndex();
            if (index < 1) index = 1;
            SceneSolution solution = LampManager.loadScenes(context);
            while (solution.getSceneCount() < index) {
                solution.createScene();
            }
            solution.setCurrent(index - 1);
            solution.setCurrentScene(setting);
            LampManager.saveScenes(context);
            setting.applyToScene();
        });
        StringBuilder names = new StringBuilder("\n");
        // Only public fields are scanned. field.get(null) needs each one to be static, and its
        // value is the action string.
        for (Field field : RemoteCommand.class.getFields()) {
            try {
                if (field.isAnnotationPresent(CommandMapper.class)) {
                    String command = (String) field.get(null);
                    CommandMapper mapper = field.getAnnotation(CommandMapper.class);
                    // Without a fieldName, dpid 80 gives LampSceneFieldCommandProcessor and any
                    // other dpid gives CodeCommandProcessor. With a fieldName, a non-empty
                    // replyCommand gives the query processor. Otherwise a Constant type gives the
                    // constant set processor, JsonObject gives the JSON-object one, and any other
                    // type gives the parameter one.
                    registerCommandProcessor(command,
                            mapper.fieldName().isEmpty() ?
                                    (mapper.dpid() == 80 ? new LampSceneFieldCommandProcessor() : new CodeCommandProcessor(context, field))
                                    :
                                    (!mapper.replyCommand().isEmpty() ? new LampFieldQueryCommandProcessor(context, field) :
                                            (mapper.type() == CommandMapper.ParameterType.Constant ?
                                                    new ConstantLampFieldSetCommandProcessor(context, field) :
                                                    (mapper.type() == CommandMapper.ParameterType.JsonObject ?
                                                            new JsonObjectLampFieldSetCommandProcessor(context, field)
                                                            :
                                                            new ParameterLampFieldSetCommandProcessor(context, field)
                                                    )
                                            )
                                    )
                    );
                    // The label comes from the R.string entry named rc_ plus the field name,
                    // compared case-insensitively, so a field Foo matches rc_foo.
                    for (Field name : R.string.class.getDeclaredFields()) {
                        if (name.getName().toLowerCase().equals("rc_" + field.getName().toLowerCase())) {
                            try {
                                commandNameMap.put(command, context.getString((Integer) name.get(null)));
                            } catch (IllegalAccessException | IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        Log.i("Names", names.toString());
    }

    public static void registerPublishCommand() {
        for (Field field : PublishCommand.class.getFields()) {
            if (field.isAnnotationPresent(PublishMapper.class)) {
                PublishMapper mapper = field.getAnnotation(PublishMapper.class);
                // A repeated fieldName overwrites the map entry.
                mapFieldToPublishCommand.put(mapper.fieldName(), field);
                LampManager.addLampFieldChangedListener(mapper.fieldName(), (lamp, fieldName, from) -> processFieldChange(lamp, fieldName, from));
            }
        }
    }

    private static void processFieldChange(Lamp lamp, String fieldName, LampManager.ILampFieldChangedListener.From from) {
        // Changes to the current lamp are never published.
        if (lamp == LampManager.getCurrentLamp()) return;
        // Publishes only device-originated changes of mapped fields, on lamps with a valid node
        // type, and only once a publisher is set.
        if (from == LampManager.ILampFieldChangedListener.From.DEVICE &&
                !lamp.isInvalidNodeType() &&
                mapFieldToPublishCommand.containsKey(fieldName) &&
                publisher != null) {
            Field field = mapFieldToPublishCommand.get(fieldName);
            LampReportPacket packet = new LampReportPacket();
            LampProperty property = new LampProperty(fieldName, field);
            property.setLamp(lamp);
            packet.setParams(property);
            try {
                // The method name is the field's static string value, falling back to the Java
                // field name when it cannot be read.
                packet.setMethod((String) field.get(null));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                packet.setMethod(field.getName());
            }
            // The packet id is the property's update time in milliseconds, as a string.
            packet.setId(Long.toString(property.getUpdateTime().getTime()));
            publisher.accept(packet);
        }
    }
}
