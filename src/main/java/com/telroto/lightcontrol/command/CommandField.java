/*
 * Pairs a reflected field with its @CommandPart annotation for sorting and parsing.
 */
package com.telroto.lightcontrol.command;

import com.telroto.lightcontrol.command.annotation.CommandPart;

import java.lang.reflect.Field;

import lombok.Data;

@Data
public class CommandField {
	CommandPart part;
	Field field;
}
