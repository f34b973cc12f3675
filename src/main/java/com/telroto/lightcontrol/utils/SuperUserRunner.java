/*
 * Commands come from the single abstract method. The default executor starts a process, writes
 * each command as a line followed by "exit" to its stdin, streams stdout lines to a processor, and
 * treats any exit code other than 255 as success. Static helpers build anonymous runners to probe
 * for root by matching "uid=0", to install an APK with pm and to reboot.
 */
package com.telroto.lightcontrol.utils;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.DataOutputStream;
import java.io.IOException;

public interface SuperUserRunner {
    /**
     * Returns false for null or empty commands, a failure to start the process, an error while
     * waiting, or exit code 255. Stdout is read to the processor before waitFor, so the call
     * blocks until the process output ends.
     */
    default boolean executeWithResultProcessor(@NonNull FileHelper.TextProcessor processor) {
        try {
            String[] commands = getCommandsToExecute();
            if (commands != null && commands.length > 0) {
                Process suProcess = Runtime.getRuntime().exec("");

                try {
                    DataOutputStream os = new DataOutputStream(suProcess.getOutputStream());
                    for (String currenntCommand : commands) {
                        os.writeBytes(currenntCommand + "\n");
                        os.flush();
                    }
                    // Ending the command stream with exit lets the process finish, so stdout
                    // reaches end of stream and waitFor returns.
                    os.writeBytes("exit\n");
                    os.flush();
                    FileHelper.processStreamLineByLine(suProcess.getInputStream(), processor);
                    try {
                        int suProcessRetval = suProcess.waitFor();
                        return suProcessRetval != 255;
                    } catch (Exception ex) {
                        Log.w("ROOT", "Error waiting for process end", ex);
                    }
                } catch (IOException ex) {
                    // On a write failure the error stream is logged line by line before giving up.
                    FileHelper.processStreamLineByLine(suProcess.getErrorStream(), line -> {
                        Log.e("SU_ERR", line);
                        return true;
                    });
                    Log.w("ROOT", "Can't get root access");
                }
            }
        } catch (Exception ex) {
            Log.w("ROOT", "Can't get root access");
        }
        return false;
    }

    String[] getCommandsToExecute();

    /**
     * Runs the commands and logs each output line.
     */
    default boolean execute() {
        return executeWithResultProcessor(line -> {Log.i("", line); return true;});
    }

    /**
     * True only when an output line contains "uid=0"; returning false stops reading after the
     * first match. A new process starts on every call.
     */
    static boolean canSU() {
        boolean[] hasPermission = {false};
        new SuperUserRunner() {
            @Override
            public String[] getCommandsToExecute() {
                return new String[] {""};
            }
        }.executeWithResultProcessor(line -> {
            if (line.contains("uid=0")) {
                hasPermission[0] = true;
                return false;
            }
            return true;
        });
        return hasPermission[0];
    }

    /**
     * -r replaces an existing install and -g grants its runtime permissions. The result depends
     * only on an output line containing "Success", not on the exit code.
     */
    static boolean install(String apkPath) {
        boolean[] success = {false};
        new SuperUserRunner() {
            @Override
            public String[] getCommandsToExecute() {
                return new String[] {"pm install -r -g --dont-kill " + apkPath};
            }
        }.executeWithResultProcessor(line -> {Log.i("", line);
            if (line.contains("Success")) {
                success[0] = true;
                return false;
            }
            return true;
        });
        return success[0];
    }

    /**
     * The root runner is used only when exec itself throws an IOException.
     */
    static void reboot() {
        try {
            Runtime.getRuntime().exec("reboot");
        } catch (IOException e) {
            e.printStackTrace();
            new SuperUserRunner() {
                @Override
                public String[] getCommandsToExecute() {
                    return new String[] {"reboot"};
                }
            }.execute();
        }
    }
}
