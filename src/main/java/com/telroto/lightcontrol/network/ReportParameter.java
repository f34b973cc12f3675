/*
 * Pairs a report time with its JSON value; Lombok's @Data supplies getters, setters, equals,
 * hashCode and toString.
 */
package com.telroto.lightcontrol.network;

import com.google.gson.JsonObject;

import lombok.Data;

@Data
public class ReportParameter {
    long time;
    JsonObject value;
}
