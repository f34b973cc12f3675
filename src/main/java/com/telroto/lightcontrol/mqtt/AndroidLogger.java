package com.telroto.lightcontrol.mqtt;

import android.util.Log;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Handler;
import java.util.logging.MemoryHandler;

import org.eclipse.paho.client.mqttv3.logging.Logger;

/**
 * Paho Logger that writes every message to android.util.Log. No level filtering happens here.
 */
public class AndroidLogger implements Logger {

    private ResourceBundle logMessageCatalog = null; // Logging catalog
    private ResourceBundle traceMessageCatalog = null; // Trace catalog
    private String catalogID = null; // Log id for catalog lookup
    private String resourceName = null; // name associated with this log
    private String loggerName = null; // Name of java logger

    /**
     * Initialise the tracing
     */
    public void initialise(ResourceBundle messageCatalog, String loggerID,
            String logName) {
        traceMessageCatalog = logMessageCatalog;
        resourceName = logName;
        loggerName = loggerID;
        logMessageCatalog = messageCatalog; // Logging catalog
        traceMessageCatalog = messageCatalog; // Trace catalog
        // Catalog entry "0" becomes the Android log tag, and getString throws
        // MissingResourceException if it is absent. After this call both catalogs refer to the
        // same bundle.
        catalogID = messageCatalog.getString("0"); //$NON-NLS-1$

    }

    /**
     * Set the resource name
     */
    public void setResourceName(String logName) {
        resourceName = logName;
    }

    /**
     * See the method with the same name in Logger
     */
    public void severe(String sourceClass, String sourceMethod, String msgId) {
        log(SEVERE, sourceClass, sourceMethod, msgId, null, null);
    }

    /**
     * See the method with the same name in Logger
     */
    public void severe(String sourceClass, String sourceMethod, String msgId,
            Object[] inserts) {
        log(SEVERE, sourceClass, sourceMethod, msgId, inserts, null);
    }

    /**
     * See the method with the same name in Logger
     */
    public void severe(String sourceClass, String sourceMethod, String msgId,
            Object[] inserts, Throwable throwable) {
        log(SEVERE, sourceClass, sourceMethod, msgId, inserts, throwable);
    }

    /**
     * See the method with the same name in Logger
     */
    public void warning(String sourceClass, String sourceMethod, String msgId) {
        log(WARNING, sourceClass, sourceMethod, msgId, null, null);
    }

    /**
     * See the method with the same name in Logger
     */
    public void warning(String sourceClass, String sourceMethod, String msgId,
            Object[] inserts) {
        log(WARNING, sourceClass, sourceMethod, msgId, inserts, null);
    }

    /**
     * See the method with the same name in Logger
     */
    public void warning(String sourceClass, String sourceMethod, String msgId,
            Object[] inserts, Throwable throwable) {
        log(WARNING, sourceClass, sourceMethod, msgId, inserts, throwable);
    }

    /**
     * See the method with the same name in Logger
     */
    public void info(String sourceClass, String sourceMethod, String msgId) {
        log(INFO, sourceClass, sourceMethod, msgId, null, null);
    }

    /**
     * See the method with the same name in Logger
     */
    public void info(String sourceClass, String sourceMethod, String msgId,
            Object[] inserts) {
        log(INFO, sourceClass, sourceMethod, msgId, inserts, null);
    }

    /**
     * See the method with the same name in Logger
     */
    public void info(String sourceClass, String sourceMethod, String msgId,
            Object[] inserts, Throwable throwable) {
        log(INFO, sourceClass, sourceMethod, msgId, inserts, throwable);
    }

    /**
     * See the method with the same name in Logger
     */
    public void config(String sourceClass, String sourceMethod, String msgId) {
        log(CONFIG, sourceClass, sourceMethod, msgId, null, null);
    }

    /**
     * See the method with the same name in Logger
     */
    public void config(String sourceClass, String sourceMethod, String msgId,
            Object[] inserts) {
        log(CONFIG, sourceClass, sourceMethod, msgId, inserts, null);
    }

    /**
     * See the method with the same name in Logger
     */
    public void config(String sourceClass, String sourceMethod, String msgId,
            Object[] inserts, Throwable throwable) {
        log(CONFIG, sourceClass, sourceMethod, msgId, inserts, throwable);
    }

    /**
     * See the method with the same name in Logger
     */
    public void log(int level, String sourceClass, String sourceMethod,
            String msgId, Object[] inserts, Throwable throwable) {
        // Log-level calls format with the log catalog. The trace calls below use the trace
        // catalog, which initialise sets to the same bundle.
        logToAndroid(level, sourceClass, sourceMethod, catalogID,
                logMessageCatalog, msgId, inserts, throwable);
    }

    /**
     * See the method with the same name in Logger
     */
    public void fine(String sourceClass, String sourceMethod, String msgId) {
        trace(FINE, sourceClass, sourceMethod, msgId, null, null);
    }

    /**
     * See the method with the same name in Logger
     */
    public void fine(String sourceClass, String sourceMethod, String msgId,
            Object[] inserts) {
        trace(FINE, sourceClass, sourceMethod, msgId, inserts, null);
    }

    /**
     * See the method with the same name in Logger
     */
    public void fine(String sourceClass, String sourceMethod, String msgId,
            Object[] inserts, Throwable throwable) {
        trace(FINE, sourceClass, sourceMethod, msgId, inserts, throwable);
    }

    /**
     * See the method with the same name in Logger
     */
    public void finer(String sourceClass, String sourceMethod, String msgId) {
        trace(FINER, sourceClass, sourceMethod, msgId, null, null);
    }

    /**
     * See the method with the same name in Logger
     */
    public void finer(String sourceClass, String sourceMethod, String msgId,
            Object[] inserts) {
        trace(FINER, sourceClass, sourceMethod, msgId, inserts, null);
    }

    /**
     * See the method with the same name in Logger
     */
    public void finer(String sourceClass, String sourceMethod, String msgId,
            Object[] inserts, Throwable throwable) {
        trace(FINER, sourceClass, sourceMethod, msgId, inserts, throwable);
    }

    /**
     * See the method with the same name in Logger
     */
    public void finest(String sourceClass, String sourceMethod, String msgId) {
        trace(FINEST, sourceClass, sourceMethod, msgId, null, null);
    }

    /**
     * See the method with the same name in Logger
     */
    public void finest(String sourceClass, String sourceMethod, String msgId,
            Object[] inserts) {
        trace(FINEST, sourceClass, sourceMethod, msgId, inserts, null);
    }

    /**
     * See the method with the same name in Logger
     */
    public void finest(String sourceClass, String sourceMethod, String msgId,
            Object[] inserts, Throwable throwable) {
        trace(FINEST, sourceClass, sourceMethod, msgId, inserts, throwable);
    }

    /**
     * See the method with the same name in Logger
     */
    public boolean isLoggable(int level) {
        // Every level is accepted, so even FINEST calls are formatted and printed.
        return true;
    }

    /**
     * See the method with the same name in Logger
     */
    public void trace(int level, String sourceClass, String sourceMethod,
            String msgId, Object[] inserts, Throwable throwable) {
        logToAndroid(level, sourceClass, sourceMethod, catalogID,
                traceMessageCatalog, msgId, inserts, throwable);
    }

    public void dumpTrace() {

    }

    /**
     * A missing key falls back to the id itself, so an unknown id is printed as written.
     */
    private String getResourceMessage(ResourceBundle messageCatalog, String msgID) {
        String message;
        try {
            message = messageCatalog.getString(msgID);
        } catch (MissingResourceException e) {
            message = msgID;
        }

        return message;
    }

    /**
     * Output to Android logging
     */
    private void logToAndroid(int level, String sourceClass,
            String sourceMethod, String catalogId,
            ResourceBundle messageCatalog, String msgId, Object[] inserts,
            Throwable throwable) {

        String message = msgId;
        // An id containing "=====" is printed verbatim, skipping both catalog lookup and
        // MessageFormat. Other templates follow MessageFormat rules: braces mark placeholders and
        // single quotes escape.
        if (!msgId.contains("=====")) { //$NON-NLS-1$
            String template = getResourceMessage(messageCatalog, msgId);
            message = MessageFormat.format(template, inserts);
        }

        if (throwable != null) {
            // The stack trace goes on the following lines of the same log entry.
            message += "\n" //$NON-NLS-1$
                    + android.util.Log.getStackTraceString(throwable);
        }

        // The tag is the catalog id, and the text is prefixed with the resource name.
        android.util.Log.println(mapJULLevel(level), catalogId,
                resourceName + ": " + message); //$NON-NLS-1$
    }

    /**
     * Formats a trace message using the resource bundle
     */
    public String formatMessage(String msgID, Object[] objects) {

        String resourceMessage;
        try {
            // Only the log catalog is used. The result is the raw template, or the id when the key
            // is missing.
            resourceMessage = logMessageCatalog.getString(msgID);
        } catch (MissingResourceException e) {
            resourceMessage = msgID;
        }

        return resourceMessage;
    }

    /** Pushes the first memory handler found on the logger or its nearest ancestor */
    protected static void dumpMemoryTrace47(java.util.logging.Logger logger) {

        // Walks up the parent chain and stops at the root, whose parent is null. Only the first
        // MemoryHandler found is pushed.
        if (logger != null) {
            Handler[] handlers = logger.getHandlers();
            for (int i = 0; i < handlers.length; i++) {
                if (handlers[i] instanceof MemoryHandler) {
                    // Holds the handler's lock while its buffered records are pushed to its
                    // target.
                    synchronized (handlers[i]) {
                        ((MemoryHandler) handlers[i]).push();
                    }
                    return;
                }
            }
            dumpMemoryTrace47(logger.getParent());
        }
    }

    /*
     * Maps a Java logger level to an Android log level
     */
    private int mapJULLevel(int julLevel) {
        // Any level that matches none of the cases below is logged as ASSERT.
        int androidLevel = android.util.Log.ASSERT;
        if (julLevel == SEVERE) {
            androidLevel = android.util.Log.ERROR;
        } else if (julLevel == WARNING) {
            androidLevel = android.util.Log.WARN;
        } else if (julLevel == INFO) {
            androidLevel = android.util.Log.INFO;
        } else if (julLevel == CONFIG) {
            androidLevel = android.util.Log.DEBUG;
        } else if (julLevel >= FINE && julLevel <= FINEST) {
            androidLevel = android.util.Log.VERBOSE;
        }
        return androidLevel;
    }
}
