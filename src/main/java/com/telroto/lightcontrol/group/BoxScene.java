/*
 * Pairs a set of lamp addresses with a Scene of parameters and sends that scene as one command to
 * each stored address. Gson serializes the two fields under the names Lamps and Params.
 * getSceneAdapter builds a Gson TypeAdapter that writes scene fields as localized keys with
 * localized value strings from Android string arrays, and reads them back by matching those keys
 * and values. Each SceneFieldMapping links one Scene field to its resources through an
 * IntFieldBinder.
 */
package com.telroto.lightcontrol.group;

import android.content.Context;
import android.util.Pair;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.command.ILampCommand;
import com.telroto.lightcontrol.command.LampAddress;
import com.telroto.lightcontrol.entity.Scene;
import com.telroto.lightcontrol.library.R;
import com.telroto.lightcontrol.view.IntFieldBinder;

import java.io.IOException;
import java.util.Collection;

public class BoxScene
{
    @SerializedName(value = "Lamps")
    LampAddressSet addressSet = new LampAddressSet(  );

    @SerializedName(value = "Params")
    Scene scene = new Scene(  );

    public LampAddressSet getAddressSet()
    {
        return addressSet;
    }

    public Scene getScene()
    {
        return scene;
    }
    public void setScene( Scene scene )
    {
        this.scene = scene;
    }

    public void remove( LampAddress lampAddress )
    {
        addressSet.remove( lampAddress );
    }
    public void apply(  )
    {
        applyToDPID( 16 );
    }
    /**
     * The scene number is stored in the scene before the command is built, so the sent scene
     * carries it; scene 3 targets DPID 83.
     */
    public void applyToScene( int sceneNo )
    {
        scene.setSceneNo( sceneNo );
        // scene DPIDs start at 80
        applyToDPID( sceneNo + 80 );
    }
    /**
     * One command is built and sent to every address in turn; with no addresses, nothing is sent.
     */
    void applyToDPID( int dpid )
    {
        Collection<Integer> addrList = addressSet.getAddresses();
        final ILampCommand command = LampManager.createEntityDPIDCommand( 76, dpid, scene );
        for( Integer address : addrList )
        {
            LampManager.sendLampCommand( address, command );
        }
    }
    /**
     * Stores the lamp's group and node address pair, not the lamp object.
     */
    public void add( ILamp lamp )
    {
        addressSet.add( lamp.getGroupAddress(), lamp.getNodeAddress() );
    }
    public void remove( ILamp lamp )
    {
        addressSet.remove( lamp.getGroupAddress(), lamp.getNodeAddress() );
    }
    public void addAll( Collection<ILamp> lamps  )
    {
        for( ILamp lamp : lamps )
        {
            add( lamp );
        }
    }

    /**
     * Maps scene fields to localized keys and value names
     */
    static SceneFieldMapping[] sceneFieldMappings = new SceneFieldMapping[]
    {
            new SceneFieldMapping( "highBrightness", R.string.highBrightness, R.array.percent_no_zero ),
            new SceneFieldMapping( "standbyBrightness", R.string.standbyBrightness, R.array.percent_all ),
            new SceneFieldMapping( "correlatedColorTemperature", R.string.correlatedColorTemperature, R.array.percent_all ),
            new SceneFieldMapping( "delayTime", R.string.delayTime, R.array.delay_interval ),
            new SceneFieldMapping( "delayTime2", R.string.delayTime2, R.array.delay_interval ),
            new SceneFieldMapping( "controlMode", R.string.controlMode, R.array.control_mode ),
            new SceneFieldMapping( "delayMode", R.string.delayMode, R.array.delay_mode ),
            new SceneFieldMapping( "ambientLightSensorControlMode", R.string.ambientLightSensorControlMode, R.array.sensor_mode )
    };
    /**
     * Alternative keys for two fields, consulted only when reading, so input that uses those keys
     * still fills the scene; they are never written.
     */
    static SceneFieldMapping[] oldSceneFieldMappings = new SceneFieldMapping[]
    {
            new SceneFieldMapping( "highBrightness", R.string.oldHighBrightness, R.array.percent_no_zero ),
            new SceneFieldMapping( "standbyBrightness", R.string.oldStandbyBrightness, R.array.percent_all )
    };

    /**
     * The static instances keep per-call state: bind sets the localized name, the value array and
     * the target scene. bind must come before getKeyValue, getKey or setValue, and each call
     * replaces the previous context and scene.
     */
    static class SceneFieldMapping
    {
        String name;
        String field;
        String[] nameArray;
        int idName;
        int idArray;
        final IntFieldBinder<Scene, Object> intFieldBinder;

        public SceneFieldMapping( String field, int idName, int idArray )
        {
            this.field = field;
            this.idName = idName;
            this.idArray = idArray;
            intFieldBinder = new IntFieldBinder<>( Scene.class, field );
        }
        SceneFieldMapping bind( Context context, Scene scene )
        {
            name = context.getString( idName );
            nameArray = context.getResources().getStringArray( idArray );
            intFieldBinder.bind( scene );
            return this;
        }
        Pair<String, String> getKeyValue()
        {
            // The stored int is used as an index into the localized array, so value 2 maps to the
            // third string; a value outside the array throws ArrayIndexOutOfBoundsException.
            int idx = intFieldBinder.getValue();
            return new Pair<>( name, nameArray[ idx ] );
        }
        String getKey()
        {
            return name;
        }
        /**
         * Searches the localized strings in order and sets the field to the matching index; an
         * unknown value leaves the field unchanged and only prints a stack trace.
         */
        void setValue( String value )
        {
            for( int idx = 0; idx < nameArray.length; ++idx )
            {
                if( nameArray[ idx ].equals( value ) )
                {
                    intFieldBinder.setValue( idx );
                    return;
                }
            }
            new Throwable( "Value " + value + " not found for field " + field ).printStackTrace();
        }
    }

    public static TypeAdapter<Scene> getSceneAdapter( Context context, boolean saveSceneNo )
    {
        return new TypeAdapter<Scene>()
        {
            @Override
            public void write( JsonWriter out, Scene scene )
                    throws IOException
            {
                out.beginObject();
                // SceneId is written as a number, while the mapped fields are written as strings.
                if( saveSceneNo )
                {
                    out.name("SceneId").value( scene.getSceneNo() );
                }
                for( SceneFieldMapping fieldMapping : sceneFieldMappings )
                {
                    Pair<String, String> kv = fieldMapping.bind( context, scene ).getKeyValue();
                    out.name( kv.first ).value( kv.second );
                }
                out.endObject();

            }

            @Override
            public Scene read( JsonReader in )
                    throws IOException
            {
                // Starts from a new Scene, so fields absent from the JSON keep Scene's defaults.
                Scene scene = new Scene();
                in.beginObject();
                while( in.hasNext() )
                {
                    String key = in.nextName();
                    boolean field = false;
                    if( key.equals( "SceneId" ) )
                    {
                        scene.setSceneNo( in.nextInt() );
                        field = true;
                    }
                    else
                    {
                        for( SceneFieldMapping fieldMapping : sceneFieldMappings )
                        {
                            // Keys are compared with the localized names, so only JSON written
                            // with the same resources matches.
                            if( fieldMapping.bind( context, scene ).getKey().equals( key ) )
                            {
                                fieldMapping.setValue( in.nextString() );
                                field = true;
                                break;
                            }
                        }
                        for( SceneFieldMapping fieldMapping : oldSceneFieldMappings )
                        {
                            if( fieldMapping.bind( context, scene ).getKey().equals( key ) )
                            {
                                fieldMapping.setValue( in.nextString() );
                                field = true;
                                break;
                            }
                        }
                    }
                    // An unmatched key still consumes its value so the reader stays positioned;
                    // nextString accepts string or number values.
                    if( !field )
                    {
                        in.nextString();
                    }
                }
                in.endObject();
                return scene;
            }
        };
    }

}
