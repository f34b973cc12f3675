/*
 * Serializes one published lamp field, chosen by a PublishCommand constant's PublishMapper, as
 * JSON for reporting. A LampProperty pairs that mapping with a lamp and an update time. getGson
 * registers LampPropertyTypeAdapter so that Gson writes each property through write, which emits
 * the time, the device name, the lamp's address fields and the published field. writeLampField
 * resolves dotted field paths through LampManager, picks the JSON form from each field's
 * PublishType annotation, and descends into unannotated object fields. setLamp must be called
 * before serializing, since write reads both lamp and updateTime.
 */
package com.telroto.lightcontrol.network;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.command.CommandFactory;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.network.annotation.PublishMapper;
import com.telroto.lightcontrol.network.annotation.PublishType;
import com.telroto.lightcontrol.utils.CustomExceptionHandler;
import com.telroto.lightcontrol.view.StringAddressValueSetter;
import com.telroto.lightcontrol.view.StringObjectValueSetter;
import com.telroto.lightcontrol.view.ValueSetter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LampProperty  {
    Lamp lamp;
    final Field publishCommandField;
    final String fieldName;
    final PublishMapper publishMapper;
    Date updateTime;

    public Date getUpdateTime() {
        return updateTime;
    }

    /**
     * Takes the lamp's recorded update time for this field, falling back to the current time when
     * none is recorded.
     */
    public void setLamp(Lamp lamp) {
        this.lamp = lamp;
        updateTime = lamp.getLampUpdate().getFieldUpdateTime(fieldName);
        if(updateTime == null) {
            updateTime = new Date();
        }
    }

    public LampProperty(String fieldName, Field publishCommandField) {
        this.fieldName = fieldName;
        this.publishCommandField = publishCommandField;
        publishMapper = publishCommandField.getAnnotation(PublishMapper.class);
    }

    /**
     * Static and protected fields are skipped; because this replaces Gson's default modifier
     * exclusion, transient fields are serialized.
     */
    public static Gson getGson(Context context, String deviceName) {
        return new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.STATIC | Modifier.PROTECTED)
                .registerTypeAdapter(LampProperty.class, new LampPropertyTypeAdapter(context, deviceName))
                .create();
    }

    public static class LampPropertyTypeAdapter extends TypeAdapter<LampProperty> {
        final Context context;
        final String deviceName;
        public LampPropertyTypeAdapter(Context context, String deviceName) {
            this.context = context;
            this.deviceName = deviceName;
        }

        void writeLampField(JsonWriter jsonWriter, Lamp lamp, String fieldName) throws IOException {
            writeLampField(jsonWriter, lamp, fieldName, null);
        }

        /**
         * Writes something only in two cases. A field with a PublishType whose name is non-empty
         * is written directly. A non-primitive field without PublishType has each of its declared
         * fields written under a dotted path, so the field address yields paths such as
         * address.nid. Any other field writes nothing.
         */
        void writeLampField(JsonWriter jsonWriter, Lamp lamp, String fieldName, String customFieldName) throws IOException {
            Field field = LampManager.getLampField(fieldName);
            if(field.isAnnotationPresent(PublishType.class)) {
                PublishType publishType = field.getAnnotation(PublishType.class);
                if(!publishType.name().isEmpty()) {
                    // A passed customFieldName overrides the annotation name; an explicitly empty
                    // one falls back to the Java field name.
                    if(customFieldName == null) {
                        customFieldName = publishType.name();
                    }
                    if(customFieldName.isEmpty()) {
                        customFieldName = field.getName();
                    }
                    jsonWriter.name(customFieldName);
                    // A prefix or suffix forces a string value, whatever valueType says.
                    if(!publishType.suffix().isEmpty() || !publishType.prefix().isEmpty()) {
                        jsonWriter.value(getLampFieldString(lamp, fieldName, field, publishType));
                    }
                    else if(publishType.valueType() == PublishType.Type.INT) {
                        jsonWriter.value(getLampFieldInt(lamp, fieldName, field, publishType));
                    } else if (publishType.valueType() == PublishType.Type.FLOAT) {
                        jsonWriter.value(getLampFieldFloat(lamp, fieldName));
                    }
                    else if (publishType.valueType() == PublishType.Type.ADDRESS_ARRAY) {
                        // For a field path x, the element count is read from xCount on the field's
                        // value. Each element i is written through the address setter, attached to
                        // field x.xs, at path x.i; a count of 3 gives three strings.
                        jsonWriter.beginArray();
                        Object obj = LampManager.getFieldValue(lamp, fieldName);
                        Field addressField = LampManager.getLampField(fieldName + "." + fieldName + "s");
                        ValueSetter<String> addressFieldSetter = new StringAddressValueSetter();
                        addressFieldSetter.attachField(addressField);
                        int count = (int) LampManager.getFieldValue(obj, fieldName + "Count");
                        for(int i=0; i<count; i++) {
                            String str = addressFieldSetter.getValue(obj, fieldName + "." + i);
                            jsonWriter.value(str);
                        }
                        jsonWriter.endArray();
                    }
                    else {
                        jsonWriter.value(getLampFieldString(lamp, fieldName, field, publishType));
                    }
                }
            }
            else if(!field.getType().isPrimitive()) {
                Object obj = LampManager.getFieldValue(lamp, fieldName);
                Field[] fields = CommandFactory.getDeclaredFields(obj.getClass());
                for(Field f : fields) {
                    // Recursion passes no custom name, so nested fields use their own PublishType
                    // names.
                    writeLampField(jsonWriter, lamp, fieldName + "." + f.getName());
                }
            }
        }

        /**
         * Type NONE uses the field's string setter, and any other type uses the value's toString.
         * The result is wrapped in prefix and suffix; for example, prefix "" and suffix "%" around
         * 50 gives "50%".
         */
        private String getLampFieldString(Lamp lamp, String fieldName, Field field, PublishType publishType) {
            ValueSetter<String> valueSetter;
            if(publishType.type() != PublishType.Type.NONE) {
                valueSetter = new ValueSetter<String>() {
                    @Override
                    public String getValue(Object parent, String fieldName) {
                        Object obj = LampManager.getFieldValue(parent, fieldName);
                        return obj.toString();
                    }
                };
            } else {
                valueSetter = StringObjectValueSetter.getStringValueSetter(context, field, false);
            }
            return publishType.prefix() + valueSetter.getValue(lamp, fieldName) + publishType.suffix();
        }

        private int getLampFieldInt(Lamp lamp, String fieldName, Field field, PublishType publishType) {
            ValueSetter<Integer> intSetter;
            // Type INT reads the value as an Integer directly; other types convert it through the
            // field's int setter.
            if(publishType.type() == PublishType.Type.INT) {
                intSetter = new ValueSetter<Integer>() {
                    @Override
                    public Integer getValue(Object parent, String fieldName) {
                        return (Integer)LampManager.getFieldValue(parent, fieldName);
                    }
                };
            } else {
                intSetter = StringObjectValueSetter.getIntValueSetter(context, field);
            }
            return intSetter.getValue(lamp, fieldName);
        }

        private float getLampFieldFloat(Lamp lamp, String fieldName) {
            // The value must be a Float for the cast; any failure is logged through
            // CustomExceptionHandler and 0 is written instead.
            try {
                return (float)LampManager.getFieldValue(lamp, fieldName);
            } catch (Exception ex) {
                CustomExceptionHandler.uploadLog(ex);
            }
            return 0;
        }

        @Override
        public void write(JsonWriter jsonWriter, LampProperty property) throws IOException {
            jsonWriter.beginObject();
            // The outer time is epoch milliseconds as a number; the same instant is repeated
            // inside value as a string under the mapper's updateTimeField key.
            jsonWriter.name("time").value(property.updateTime.getTime());
            jsonWriter.name("value").beginObject();
            {
                jsonWriter.name(property.publishMapper.updateTimeField()).value(Long.toString(property.updateTime.getTime()));
                jsonWriter.name("device_name").value(deviceName);
                Lamp l = property.lamp;
                writeLampField(jsonWriter, l, "address.nid");
                if(property.publishMapper.hasCluster()) {
                    // The cluster address comes from a node-type-specific field when LampManager
                    // names one, otherwise from address.grp. It is written under the key cluster
                    // if that field is published.
                    String clusterFieldName = LampManager.getPublishAddressFieldByNodeType(l.getNodeType());
                    if(clusterFieldName == null) {
                        clusterFieldName = "address.grp";
                    }
                    writeLampField(jsonWriter, l, clusterFieldName,"cluster");
                }
                writeLampField(jsonWriter, l, "address.src");
                writeLampField(jsonWriter, l, "address.uuid");
                writeLampField(jsonWriter, l, property.fieldName);
            }
            jsonWriter.endObject().endObject();
        }

        @Override
        public LampProperty read(JsonReader jsonReader) throws IOException {
            return null;
        }
    }

    public void setFromJson(Context context, JSONObject jo) throws JSONException {
    }
}
