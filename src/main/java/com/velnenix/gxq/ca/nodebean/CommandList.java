/*
 * Wraps a single Command in one field with a getter and setter.
 */
package com.velnenix.gxq.ca.nodebean;

public class CommandList {
	private Command command;

	public Command getCommand() {
		return command;
	}

	public void setCommand(Command command) {
		this.command = command;
	}
}
