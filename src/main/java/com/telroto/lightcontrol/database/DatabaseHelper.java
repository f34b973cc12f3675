/*
 * Declares an empty public class with no fields or methods.
 */
package com.telroto.lightcontrol.database;

public class DatabaseHelper {
}
